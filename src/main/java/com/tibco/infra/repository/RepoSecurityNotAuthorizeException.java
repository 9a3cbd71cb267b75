package com.tibco.infra.repository;

/**
 * This exception is generated when a particular resource is not allowed to be accessed
 * by the current user.
 */
public class RepoSecurityNotAuthorizeException 
	extends RepoSecurityException 
{
	public RepoSecurityNotAuthorizeException(String message) {
		// The message should name the denied resource, because nothing else is recorded.
		super(message);
	}
}
