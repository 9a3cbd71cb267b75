package com.tibco.infra.repository;

/**
 * This exception is thrown by http wrapper whenever an http related error happens
 * and it must be fixed in repository wrapper code.
 */
public class RepoHttpException 
	extends RepoException 
{
	/**
	 * Creates a new <code>RepoException</code>
	 * @param msg
	 */
	public RepoHttpException(String msg) {
		// The message only; no cause is recorded for http wrapper errors.
		super(msg);
	}
	
}
