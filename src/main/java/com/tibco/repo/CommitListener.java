package com.tibco.repo;

/**
 * <code><i>CommitListener</i></code> interface enables an application to 
 * be notified of commits.
 */

public interface CommitListener 
{
	/**
	 * Implementations receive the CommitData object itself, not a copy.
	 */
	public abstract void commitNotify(CommitData cd);
}
