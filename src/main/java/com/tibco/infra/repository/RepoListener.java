package com.tibco.infra.repository;

/**
 * Interface used to pick up from a Repository about node modification or deletion events.
 * @see RepoClient#addListener(com.tibco.infra.base.GlobalName, RepoListener, boolean)
 */
public interface RepoListener {
    
	/**
	 * Pass an event when a Repository commit occurs.
	 * @param event the Repository modification or deletion event to pass back to this
	 * client.
	 */
	public void onNodeEvent(RepoEvent event);

}
