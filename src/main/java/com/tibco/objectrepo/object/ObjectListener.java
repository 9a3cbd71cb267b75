package com.tibco.objectrepo.object;

/**
 * Receives ObjectEvent notifications. Listeners are registered through
 * ObjectProviderInterface.addListener.
 */
public interface ObjectListener {

	/**
	 * This method handles any object event
	 * 
	 * @param event
	 */
	public void event(ObjectEvent event);
}
