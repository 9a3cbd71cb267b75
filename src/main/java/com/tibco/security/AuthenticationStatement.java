package com.tibco.security;

/**
 * Represents the statement returned from an authentication operation.
 */

public interface AuthenticationStatement extends Statement
{
	/**
	 * Gets the name of the Principal for which this authentication
	 * statement was created.
	 * @return the name of the principal
	 */
	String getPrincipalName();
}
