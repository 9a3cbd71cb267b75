/*
 * Authorization statement that keeps everything in one StatementPriv and forwards the Statement
 * and AuthorizationStatement calls to it; subclasses build that storage and then replace its
 * parsed fields through takeFields.
 */
package com.tibco.security;

import java.util.Date;

/**
 * Signed authorization statement: the authorization counterpart of SASPriv, delegating storage to
 * a StatementPriv of kind 1 (authorization) with the signed flag.
 */
class SAzSPriv implements AuthorizationStatement
{
    StatementPriv	mStatement;

    SAzSPriv(String name, byte[] buf, Date timeStamp, Date expiration, ContextPriv context, String signature)
    {
        // Resources are passed as null, so getResource always returns null for this class.
        mStatement = new StatementPriv(name, buf, signature, 1, timeStamp, expiration, 1, null, context);
    }

    public int bufLength()
    {
        return mStatement.bufLength();
    }

    /**
     * Always returns null.
     */
    public Statement fromBuffer(byte[] buf) {
    	return null;
    }

    public byte[] toBuffer()
    {
        return mStatement.toBuffer();
    }

    public String getPrincipalName()
    {
        return mStatement.getPrincipalName();
    }

    public Resource[] getResource()
    {
        return mStatement.getResource();
    }

    /** Takes over the fields that the signed-data reader of the authentication form filled in. */
    void takeFields(StatementPriv from)
    {
        // Only the fields read from the signed data are copied; prefix, data, kind, flags and
        // checksum stay those of this statement's own storage.
        mStatement.mReplayed = from.mReplayed;
        mStatement.mTimeStamp = from.mTimeStamp;
        mStatement.mExpiration = from.mExpiration;
        mStatement.mName = from.mName;
        mStatement.mProps = from.mProps;
        mStatement.mExtraInfo = from.mExtraInfo;
    }
}
