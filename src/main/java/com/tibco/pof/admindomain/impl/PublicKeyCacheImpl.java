package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.PublicKeyCache;

import java.util.HashMap;

public class PublicKeyCacheImpl
    implements PublicKeyCache
{
    private HashMap keys;
    /**
     * The map is created lazily on the first key, and adding an existing key replaces its product
     * name.
     */
    public void addKey( String key, String productName )
    {
        if ( null == keys )
        {
            keys = new HashMap();
        }
        keys.put( key, productName );
    }

    public String getPubicKey( String key )
    {
        return null;
    }

    public String remove( String key )
    {
        if ( null == keys )
        {
            return null;
        }
        // Removes the entry and returns the mapped name, or null when nothing has been
        // added yet.
        return (String) keys.remove( key );
    }

}
