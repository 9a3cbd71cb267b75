/*
 * Finishes an asynchronous client call. Registered by ClientOperation.invokeAsync as the listener
 * for the send, it receives a timeout event or the reply event and detaches itself from the
 * subscriber. It then turns the reply data into an MClientReply, or records an exception on the
 * pending MClientRequest. Last, it clears the operation's busy flag and passes the request to the
 * user's MOperationReplyListener. setListenerWithTimeout must run before any event arrives, since
 * onEvent calls the stored listener on every path.
 */
package com.tibco.sdk.rpc;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTimeoutException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MEvent;
import com.tibco.sdk.events.MEventListener;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.events.MTimeoutEvent;
import com.tibco.sdk.metadata.MInstance;
import com.tibco.sdk.tools.MTrace;

//-----------------------------------------
// AsyncReplyListener class
//-----------------------------------------

public class AsyncReplyListener implements MEventListener 
{
	protected ClientOperation			clientOperation;
	protected MApp						app;
	protected MOperationReplyListener	replyListener;
    protected long						timeout;


	public AsyncReplyListener( MApp app, ClientOperation clientOperation )
	{
		this.app				= app;
		this.clientOperation	= clientOperation;
	}
	
	
	void setListenerWithTimeout( MOperationReplyListener replyListener, long timeout )
	{
        this.replyListener = replyListener;
		// The timeout is kept only to be quoted in the timeout exception.
		this.timeout       = timeout;
	}
	

	public void onEvent( MEvent event )
	{
		MClientRequest request = clientOperation.getClientRequest();
		if ( event instanceof MTimeoutEvent )
		{
			// On timeout the subscriber is detached as well, so a late reply is not delivered, and
			// the request gets the error.
			request.setException( new MTimeoutException("AESDKJ-0454", Long.toString(timeout)) );
			Object source = event.getSource();
			if ( source instanceof MSubscriber )
			{
				try
				{
					((MSubscriber) source).removeListener( this );
					((MSubscriber) source).deactivate();
				}
				catch ( java.lang.Exception rvexception )
				{
					MTrace.getDefaultTrace().stackTrace( rvexception );
				}
			}
		} 
		else 
		{
			// Any non-timeout event is taken to come from an MSubscriber, which is detached before
			// the data is read.
			MSubscriber subscriber = (MSubscriber)event.getSource();
			
			try 
			{
				subscriber.removeListener( this );
				subscriber.deactivate();
			} 
			catch ( java.lang.Exception rvexception )
			{
				MTrace.getDefaultTrace().stackTrace( rvexception );
			}
			
			// Other event kinds set neither a reply nor an exception, yet the listener is still
			// notified below.
			if ( event instanceof MDataEvent )
			{
				try 
				{
					MDataEvent dataEvent = (MDataEvent) event;
					MTree tree = dataEvent.getData();
					MClientReply reply = new MClientReply(
					        app, request.getClassDescription(), request.getOperationDescription());
					reply.setOperationInstance( (MInstance) app.getClassRegistry().getDataFactory()
                                    .newData(tree)    );
					reply.setTrackingInfo( tree.getTrackingInfo() );
					clientOperation.setClientReply(reply);
				}
				catch ( MException mmarshalexception )
				{
					request.setException( mmarshalexception );
				}
			}
		}
		
		// Busy is cleared before the callback so the listener can start a new call on this
		// operation.
		clientOperation.setBusy(false);
		replyListener.onReply(request);
	}

}
