/*
 * Names an authorization target by an object string and an operation string.
 */
package com.tibco.security;

public interface Resource
{
	public String getObject();
	public String getOperation();
}
