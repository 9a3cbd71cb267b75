/*
 * The super constructor runs first, so the storage exists before a temporary SASRVPriv built from
 * the same arguments supplies its parsed fields through takeFields.
 */
package com.tibco.security;

import java.util.Date;

/**
 * Signed authorization statement whose fields are read from the signed bus message, the
 * same fields and rules as SASRVPriv.
 */
public class SAzSRVPriv extends SAzSPriv
{
	public SAzSRVPriv(String name, byte[] buf, Date timeStamp, Date expiration, ContextPriv context, String signature)
	{
		super(name, buf, timeStamp, expiration, context, signature);
		takeFields(new SASRVPriv(name, buf, timeStamp, expiration, context, signature).mStatement);
	}
}
