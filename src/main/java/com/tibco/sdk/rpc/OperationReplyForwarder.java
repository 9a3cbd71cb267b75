/*
 * Reply handler for in-process server operations. When the implementation calls
 * MServerReply.reply(), it wraps the reply as the operation's MClientReply and marks the operation
 * completed.
 */
package com.tibco.sdk.rpc;

import com.tibco.sdk.MException;

//-----------------------------------------
// OperationReplyForwarder class
//-----------------------------------------

public class OperationReplyForwarder implements ServerReplyHandler
{
	ServerOperation		serverOperation;

	
	//-----------------------------------------------------------------------

	OperationReplyForwarder(ServerOperation serverOperation)
	{
		this.serverOperation = serverOperation;
	}

	
	//-----------------------------------------------------------------------

	public void handleReply(MServerReply asyncReply)
		throws MException
	{
		serverOperation.setClientReply( new MClientReply(asyncReply) );

		serverOperation.setCompleted(true);
        
        // For async calls, stopping the timer makes TimeoutHandler fire and deliver the request to
        // the caller.
        if (serverOperation.isAsync())
            serverOperation.stopTimer();
	}      
}
