/*
 * Wraps a StatementPriv as a signed authentication statement, forwarding the accessors and buffer
 * methods to it. The class adds its own verify step. verify rechecks the signature through the
 * statement's context, records the replay flag, and reports expiry only once the signature is
 * good.
 */
package com.tibco.security;

import java.util.Date;
import java.util.Hashtable;

class SASPriv implements SignedAuthenticationStatement
{
    StatementPriv	mStatement;

    public int bufLength()
    {
        return mStatement.bufLength();
    }
    
    /**
     * Always returns null and ignores buf.
     */
    public Statement fromBuffer(byte[] buf) {
    	return null;
    }

    public byte[] toBuffer()
    {
        return mStatement . toBuffer();
    }
    
    byte[] internalBuffer() {
        return mStatement . internalBuffer();
    }

    String getPrefix() {
        return mStatement . getPrefix();
    }

    SASPriv(String name, byte[] buf, Date timeStamp, Date expiration, ContextPriv context, String signature)
    {
        // The 0, 1 and null arguments are passed as they stand; subclasses then overwrite fields
        // from the verified buffer.
        mStatement = new StatementPriv(
            name,
            buf,
            signature,
            0,
            timeStamp,
            expiration,
            1,
            null, // properties
            context);        
    }

    public String getPrincipalName()
    {
        return mStatement . getPrincipalName();
    }

    public Date getTimeStamp()
    {
        return mStatement.getTimeStamp();
    }

    public Date getExpiration()
    {
        return mStatement.getExpiration();
    }

    public Hashtable[] getProperties()
    {
        return mStatement.getProperties();
    }

    public byte[] getExtraInfo()
    {
        return mStatement.getExtraInfo();
    }

    public boolean getReplayed()
    {
        return mStatement.getReplayed();
    }
    
    public int verify()
    {
        Date currentTime = new Date();

        int ret;

        // Without a context the signature can't be checked, so 8 is returned before anything else.
        if (mStatement.mContext == null)
        {
            return 8;
        }
        // One-element array used as an out-parameter for the replay flag.
        boolean[] replayed = new boolean[1];
        ret = mStatement.mContext . verifySignature(internalBuffer(), null, replayed);
        mStatement.mReplayed = replayed[0];

        // Expiry is tested only when the signature check returns 0; an expired statement then
        // gives 13, while any signature error code is returned unchanged.
        if (ret == 0)
        {
            if (currentTime . after(mStatement.mExpiration))
            {
                ret = 13;
            }
        }

        return ret;
									
    }    
}
