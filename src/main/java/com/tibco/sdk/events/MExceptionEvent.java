package com.tibco.sdk.events;

import com.tibco.sdk.MException;
import com.tibco.sdk.MRuntimeException;
import com.tibco.sdk.MTree;

/**
 * class that represents exception events. These are thrown either when
	an error occurs or an end of data (EndTransaction message) is reached.
	@see MAppEvent#getType()
*/
public
class MExceptionEvent extends MEvent
{
	/**
	 * exception and data stay null until setState is called.
	 */
	private MException exception;
	private MDataEvent dataEvent;
	private MTree data;
	
	/**
	   This is the only way to create this class. This will prevent
	   users from creating an exception event. An exception can only
	   be given by the system, and the system will provide reference
	   to the dataevent that asscoiated with this exception.

	   @param src the subscriber
	   @param event the dataevent that asscoiated with this exception
	*/
	public MExceptionEvent(MSubscriberEventSource src, MDataEvent event)
	{
		super(src);
		this.dataEvent = event;
	}


	public void confirm() throws MException
	{
		// Confirms the associated data event; throws NullPointerException if the event was built
		// with a null MDataEvent.
		dataEvent.confirm();
	}


	public MTree getData()
	{
		return data;
	}


	public MException getException()
	{
		return exception;
	}

	
	public void setState(MException ex, MTree data)
	{
		this.data = data;
		exception = ex;
	}
	

	/**
	 * Wraps the runtime exception so getException always returns an MException.
	 */
	public void setState(MRuntimeException mre, MTree data)
	{
		this.data = data;		
		this.exception = new MException(mre);
	}
}
