package com.tibco.infra.repository;

/**
 * Error strings for security exceptions <code>RepoSecurityException</code>
 * these strings are used for call back error and in case of RepoSecurityAuthenticationExpiredException 
 */
public class RepoSecurityErrorMessage {

	/**
	 * These strings are also used as literals elsewhere, such as in SecurityCallback and the
	 * exception constructors; editing one here does not change those.
	 */
	public static final String REPO_SECURITY_AUTHENTICATION_TIMEOUT = "Security authentication : Timeout waiting for authentication";
	/**
	 * The caller appends the unexpected status code to this prefix.
	 */
	public static final String REPO_SECURITY_AUTHENTICATION_UNEXPECTED  = "Authenticate() returned unexpected value: ";
	public static final String REPO_SECURITY_AUTHENTICATION_NO_STATEMENT = "Security authentication No statement was returned";
	public static final String REPO_SECURITY_AUTHENTICATION_EXPIRED = "The authentication has expired. It must be renewed to be able to do authorization";
	/**
	 * This matches the fixed message of RepoSecurityNotAuthenticateException.
	 */
	public static final String REPO_SECURITY_AUTHENTICATION_REFUSED = "Invalid user or Password, can't connect to repository";

}
