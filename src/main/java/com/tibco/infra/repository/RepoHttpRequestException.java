package com.tibco.infra.repository;

/**
 * This exception is thrown by http wrapper whenever an http related error is found on building  
 * a request to be sent to server including adding arguments to and composing request.
 * It is an internal problem and must be fixed in repository wrapper code.
 */
public class RepoHttpRequestException 
	extends RepoHttpException 
{
	/**
	 * Creates a new <code>RepoException</code>
	 * @param msg
	 */
	public RepoHttpRequestException(String msg) {
		// Request-building http errors; catching RepoHttpException also catches this.
		super(msg);
	}
	
}
