package com.tibco.sdk.events;

/**
   public interface for listeners to attach to event sources for
   handling events
   @see MEventSource
*/
public
interface MEventListener
{
	/**
	 * Called from the AsyncEventDispatcher wrapping this listener, not from the thread calling
	 * MEventSource.notify.
	 */
	public void onEvent(MEvent event);
}
