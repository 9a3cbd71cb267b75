package com.tibco.security;

/**
 * Represents the statement returned from an authorization operation.
 */
public interface AuthorizationStatement extends Statement
{
	/**
	 * Gets the name of the Principal for which this authorization
	 * statement was created.
	 * @return the name of the principal
	 */
	String getPrincipalName();
	
	/**
	 * Get a list of permitted resources/operations.
	 * These resources and operations represent the permissions granted to
	 * the Principal for which this authorization statement was created.
	 * @return an array of Resource
	 */
	Resource[] getResource();
}
