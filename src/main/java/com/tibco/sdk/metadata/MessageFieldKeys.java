/*
 * Fixed field-name keys, each wrapped in carets, for request, reply, closures, the exception flag,
 * name and data, and a return value.
 */
package com.tibco.sdk.metadata;

public interface MessageFieldKeys
{
	public static final String K_REQUEST = "^request^";
	public static final String K_REPLY = "^reply^";
	public static final String K_CLOSURE = "^closure^";
	public static final String K_USER_CLOSURE = "^userClosure^";
	public static final String K_HAS_EXCEPTION = "^hasException^";
	public static final String K_EXCEPTION_NAME = "^exceptionName^";
	public static final String K_EXCEPTION_DATA = "^exceptionData^";
	public static final String K_RETURN_VALUE = "^returnValue^";
}
