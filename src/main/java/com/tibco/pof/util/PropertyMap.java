package com.tibco.pof.util;

import com.tibco.external.PropertySet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of PropertySet which is backed by a Map.
 */
public class PropertyMap implements PropertySet {
	/**
	 * Not synchronized. Concurrent access needs outside locking.
	 */
	protected Map mMap = new HashMap();
	
	/**
	 * Constructor.  Create an empty HashMap for use
	 */
	public PropertyMap() {
	}
	
	/**
	 * Constructor.
	 * @param pMap The Map to use for storing the properties
	 */
	public PropertyMap(Map pMap) {
		// The given map is used directly, not copied. Changes made through this object or through
		// the caller's map show up in both.
		mMap = pMap;
	}
	
    /**
     * Returns the property names as String objects in a Collection.
     * If no properties are defined, returns an empty Collection.
     */
    public Collection getPropertyNames() {
    	// This is a live key view of the map. Removing from it removes properties, and it can
    	// throw ConcurrentModificationException if the map changes while it is being iterated.
    	return mMap.keySet();
    }
    
    /**
     * Returns the value of the property with the specified name as a String.
     * This method returns a null value if a property matching
     * the specified name does not exist.
     * @param pPropertyName The name of the property to return.
     * @return String The value of the property.
     */
    public String getProperty(String pPropertyName) {
    	Object lObj = mMap.get(pPropertyName);
    	// A non-String value is returned through toString(). A key mapped to null reads the same
    	// as a missing key, but propertyExists still reports it.
    	if (lObj != null)
    		return lObj.toString();
    	else
    		return null;
    }
    
    /**
     * Returns true if the property with the specified name exists in the Map.
     */
    public boolean propertyExists(String pPropertyName) {
    	return mMap.containsKey(pPropertyName);
    }

    /**
     * Set the property with the given name to the specified value.
     */
    public void setProperty(String pPropertyName, String pValue) {
    	mMap.put(pPropertyName,pValue);
    }
	
    /**
     * Remove the property with the given name.
     */
    public void removeProperty(String pPropertyName) {
    	mMap.remove(pPropertyName);
    }
}
