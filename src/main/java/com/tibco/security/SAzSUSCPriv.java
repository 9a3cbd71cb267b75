/*
 * Builds the storage, then parses the same arguments through a temporary SASUSCPriv and copies its
 * fields across; digest goes only to that parser, and any SecRTException it throws propagates out
 * of the constructor.
 */
package com.tibco.security;

import java.util.Date;

/**
 * Signed authorization statement whose fields are parsed from the length-prefixed signed data,
 * the same layout and checks as SASUSCPriv.
 */
public class SAzSUSCPriv extends SAzSPriv
{
	public SAzSUSCPriv(String name, byte[] buf, Date timeStamp, Date expiration, ContextPriv context,
		String signature, byte[] digest) throws SecRTException
	{
		super(name, buf, timeStamp, expiration, context, signature);
		takeFields(new SASUSCPriv(name, buf, timeStamp, expiration, context, signature, digest).mStatement);
	}
}
