/*
 * Runs a server operation's implementation on its own thread and handles the timer event that ends
 * an asynchronous call. setRequestAndReply must be called before run. The timer event marks the
 * request timed out if no reply came, clears busy and calls the listener given to
 * setReplyListener.
 */
package com.tibco.sdk.rpc;

import com.tibco.sdk.MTimeoutException;
import com.tibco.sdk.events.MEvent;
import com.tibco.sdk.events.MEventListener;

//-----------------------------------------
// TimeoutHandler class
//-----------------------------------------

class TimeoutHandler implements MEventListener, Runnable
{
    private ServerOperation operation;
	
    private MOperationReplyListener replyListener;
	
    private MServerRequest  request;
    private MServerReply    reply;
	
    
	public TimeoutHandler(ServerOperation operation)
	{
		this.operation = operation;
	}
	
	
	//---------------------------------------------------------------------------

	public void setReplyListener(MOperationReplyListener replyListener)
	{
		this.replyListener = replyListener;
	}
	
	
	//---------------------------------------------------------------------------

    public void onEvent(MEvent mevent)
	{
        MClientRequest request = operation.getClientRequest();

		// When the forwarder stopped the timer after a reply, completed is already true, so the
		// request is passed on without an exception.
		if (!operation.isCompleted())
			request.setException(new MTimeoutException("AESDKJ-0454"));
		
        operation.setBusy(false);
		replyListener.onReply(request);
	}
    
    
	//---------------------------------------------------------------------------

    void setRequestAndReply(MServerRequest aRequest, MServerReply aReply)
	{
		request = aRequest;
		reply = aReply;
	}
	

	/** The method to run the application class implementation of MOperationImpl.onInvoke() method
	 *  in a separate thread.
	 */
	public void run()
	{
        operation.getOperationImpl().onInvoke(request, reply);
	}
}
