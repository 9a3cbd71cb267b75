package com.tibco.infra.repository;

/**
 * This exception is generated when the server is secured and the timeout
 * to read or write from the repository expired for whatever reason.
 * 
 */
public class RepoSecurityTimeoutException 
	extends RepoSecurityException 
{
	public RepoSecurityTimeoutException(String message) {
		// Timeouts under a secured server; this is not a RepoTimeoutException, so no duration is
		// recorded.
		super(message);
	}
	
}
