package com.tibco.infra.repository;

/**
 * This exception is thrown by http wrapper whenever an http related error is found on reading
 * or interpreting a reply from server. It could mean an internal error and must be fixed in repository wrapper code.
 */
public class RepoHttpReplyException 
	extends RepoHttpException 
{
	/**
	 * Creates a new <code>RepoException</code>
	 * @param msg
	 */
	public RepoHttpReplyException(String msg) {
		// Reply-side http errors; catching RepoHttpException also catches this.
		super(msg);
	}
	
}
