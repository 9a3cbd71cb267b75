package com.tibco.infra.repository;

/**
 * This error is when the <code>RepoUDDIClient</code> fails with an exception.
 * This means that while the credentials were enough to get an authenticated
 * connection to UDDI, the query to UDDI caused the error.
 * 
 */
public class RepoUDDIException 
	extends RepoException 
{
	
	/**
	 * Creates a Repository UDDI exception
	 * 
	 */
	public RepoUDDIException(Throwable cause) {
		// The wrapped cause is the only detail, because RepoException(Throwable) uses a fixed
		// message.
		super(cause);
	}
	
}
