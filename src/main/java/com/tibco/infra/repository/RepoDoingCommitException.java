package com.tibco.infra.repository;

/**
 * This error is when the repository instance lock is locked 
 * when running this API and the user does not hold 
 * the lock.
 */
public class RepoDoingCommitException 
	extends RepoException 
{
	
	/**
	 * Creates a Repository Doing Commit exception
	 * 
	 */
	public RepoDoingCommitException() {
		// This exception carries an empty message, so callers must tell it apart by type, not by
		// text.
		super("");
	}
	
}
