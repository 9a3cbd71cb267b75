/*
 * Signals that a referenced repository node does not exist, with a message prefixed by
 * "EXCEPTION:: " and an optional Vector naming the attribute that failed.
 */
package com.tibco.infra.repository.objectapi;

import java.util.Vector;

public class RepoReferenceNotFoundException extends Exception 
{
	private Vector requiredAttributes = new Vector();
	
	/**
	 * Leaves the attribute list empty, so getRequiredAttributes returns null.
	 */
	public RepoReferenceNotFoundException(String exceptionMessage)
	{
		super("EXCEPTION:: "+exceptionMessage);
	}

	protected RepoReferenceNotFoundException(String exceptionMessage, Vector theseAttributes)
	{
		super("EXCEPTION:: "+exceptionMessage);
		requiredAttributes = theseAttributes;
	}
	
	protected void setRequiredAttributes(Vector theseAttributes)
	{
		requiredAttributes = theseAttributes;
	}
	
	/**
	 * Returns null for an empty list, so callers need only a null check; otherwise returns the
	 * stored Vector itself.
	 */
	public Vector getRequiredAttributes()
	{
		if (requiredAttributes.isEmpty())
			return null;
		else
			return requiredAttributes;
	}
}
