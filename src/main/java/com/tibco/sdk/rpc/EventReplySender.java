/*
 * Server-side reply handler that serializes an MServerReply's operation instance in the format
 * fixed at construction and sends the tree back through the request's data event.
 */
package com.tibco.sdk.rpc;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MDataEvent;

//-----------------------------------------
// EventReplySender class
//-----------------------------------------

class EventReplySender implements ServerReplyHandler
{
	private MDataEvent		dataEvent;
	/**
	 * Chosen by ServerRequestListener from the server's transport type: 3, 5, or 2 by default.
	 */
	private int				messageFormat;

	
	//---------------------------------------------------------------------------

	EventReplySender(MDataEvent dataEvent, int aMessageFormat )
	{
		this.dataEvent = dataEvent;
		this.messageFormat = aMessageFormat;
	}

	
	//---------------------------------------------------------------------------
	
	public void handleReply( MServerReply reply ) throws MException
	{
		MTree tree = reply.getOperationInstance().serialize( messageFormat );

		dataEvent.sendReply( tree );
	}
}
