package com.tibco.infra.repository;

/**
 * This exception is generated when the server is secured and the SessionTimeout from the server is non zero
 */
public class RepoSecurityAuthenticationExpiredException 
	extends RepoSecurityException 
{
	public RepoSecurityAuthenticationExpiredException() {
		// The text is the same as RepoSecurityErrorMessage.REPO_SECURITY_AUTHENTICATION_EXPIRED
		// but is repeated here, so both must be changed together.
		super("The authentication has expired. It must be renewed to be able to do authorization");
	}
	public RepoSecurityAuthenticationExpiredException(String message) {
		// The detail is appended after " : ", for example "...authorization : session 42".
		super("The authentication has expired. It must be renewed to be able to do authorization : "+message);
	}
}
