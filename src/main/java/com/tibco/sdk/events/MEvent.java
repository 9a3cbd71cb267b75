package com.tibco.sdk.events;

import java.util.EventObject;

/**
    base class of all event types dispatched in the application
*/
public
class MEvent extends EventObject
{
	/**
	 * Protected, so only subclasses in or outside this package can create events; src becomes the
	 * EventObject source.
	 */
	protected MEvent(Object src)
	{
		super(src);
	}
}
