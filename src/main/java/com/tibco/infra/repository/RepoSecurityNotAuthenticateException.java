package com.tibco.infra.repository;

/**
 * This exception is generated when the Authentication failed
 * 
 */
public class RepoSecurityNotAuthenticateException 
	extends RepoSecurityException 
{
	public RepoSecurityNotAuthenticateException() {
		// This has a fixed message, matching REPO_SECURITY_AUTHENTICATION_REFUSED.
		super("Invalid user or Password, can't connect to repository");
	}
}
