/*
 * Holds a resource's object and operation without setters; the one-argument constructor leaves the
 * operation null.
 */
package com.tibco.security;

public class ResourcePriv implements Resource
{
	private String object;
	private String operation;

	public ResourcePriv(String object)
	{
		this (object, null);
	}

	public ResourcePriv(String object, String operation)
	{
		this.object = object;
		this.operation = operation;
	}

	public String getObject()
	{
		return object;
	}

	public String getOperation()
	{
		return operation;
	}
}
