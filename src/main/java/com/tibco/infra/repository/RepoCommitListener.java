package com.tibco.infra.repository;

/**
 * <code>RepoCommitListener</code> allows a user to define an 
 * entire capability without this connection
 * @see RepoClient#addCommitListener(RepoCommitListener)
 * @see RepoClient#removeCommitListener(RepoCommitListener)
 */
public interface RepoCommitListener {
	/**
	 * Pass a list of <code>RepoEvent</code>s when a Repository commit occurs.
	 * @param event a set of Repository modification or deletion events to pass back to this
	 * client. 
	 */
	public void onCommitEvent(RepoEvent[] event);
	/**
	 * Pass a list of <code>RepoEvent</code>s when a Repository rollback occurs.
	 * @param event a set of Repository modification or deletion events to pass back to this
	 * client. 
	 */
	public void onRollbackEvent(RepoEvent[] event);
}
