/*
 * Server-side entry point for RPC requests arriving on a transport. For each data event it
 * unmarshals the operation instance and derives the implementation class and method name from the
 * request class's short name. It looks up the MOperationImpl registered for the receiving server's
 * destination, then calls it oneway, by reflection, or through onInvoke with a reply that
 * EventReplySender sends back. Bad input at any stage is reported as an advisory and the event is
 * dropped. Unless the server auto-confirms or the implementation confirms itself, the event is
 * confirmed at the end.
 */
package com.tibco.sdk.rpc;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MEvent;
import com.tibco.sdk.events.MEventListener;
import com.tibco.sdk.events.MExceptionEvent;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MInstance;

//-----------------------------------------------------------------------------
//ServerRequestListener class
//-----------------------------------------------------------------------------

public class ServerRequestListener implements MEventListener, MOperationConstants
{
	private MApp					app;
	
	private final static String		BAD_MSG_FORMAT			= "BADMSGFORMAT";
	private final static String		BAD_OPERATION_CLASS		= "BADOPERATIONCLASS";
	private final static String		BAD_DATA				= "BADDATA";
	private final static String		ERROR_SEVERITY			= "ERROR";
	private final static String		RPC_CATEGORY			= "RPC";
	
	
	//-----------------------------------------------------------------------------------
	
	ServerRequestListener( MApp app )
	{
		this.app = app;
	}


	//-----------------------------------------------------------------------------------

	public void onEvent( MEvent event )
	{
		// An exception event is reported as an advisory and goes no further.
		if ( event instanceof MExceptionEvent )
		{
			try 
			{
				app.getAdvisory().send( BAD_MSG_FORMAT, ERROR_SEVERITY, RPC_CATEGORY, ((MExceptionEvent)event).getData(),
							  "PROCESS_TRANSPORT" );
			} 
			catch ( java.lang.Exception ignored ) 
			{}

			return;
		}
		
		// Any non-exception event is taken to be an MDataEvent whose source is an MRpcServer.
		MDataEvent dataEvent = (MDataEvent) event;

        // Reached only when the event itself is null, since casting a non-null reference never
        // gives null.
        if (dataEvent == null)
        {
            String errorMessage = "Received Null Data !";
            
            try
            {
                app.getAdvisory().send( BAD_DATA, ERROR_SEVERITY, RPC_CATEGORY, errorMessage,
                        "PROCESS_TRANSPORT" );
            }
            catch ( java.lang.Exception ignored )
            {}
            
            return;
        }
        
		MTree tree = dataEvent.getData();

		
		// Extract the operation instance from the data

        MInstance operationInstance = null;

        try 
		{
			operationInstance = (MInstance) app.getClassRegistry().
                                                getDataFactory().
                                                    newData(tree);
		} 
		catch ( MException ex ) 
		{
			try 
			{
                // The raw tree is registered with the advisory system, and only the id it returns
                // is sent in the advisory.
                String id = app.getAdvisory().addRpcAdvisory( tree );
                MTree data = new MTree( null );
                data.append( "^RPC^ID^", id );
				app.getAdvisory().send( BAD_MSG_FORMAT, ERROR_SEVERITY, RPC_CATEGORY,   
										data, "PROCESS_TRANSPORT" );
			} 
			catch ( java.lang.Exception ignored ) 
			{}

			return;
		}

		MClassDescription classDescription = operationInstance.getClassDescription();		
		String classFullName = classDescription.getFullName();
		String operationRequestNameInClass = classDescription.getShortName();
		String namespace = classDescription.getPathName();

		// Short names of request classes must start with "^request^"; anything else is reported as
		// a bad message format.
		if ( operationRequestNameInClass.startsWith( "^request^" )==false) 
		{
			try 
            {
                String id = app.getAdvisory().addRpcAdvisory( tree );
                MTree data = new MTree( null );
                data.append( "^RPC^ID^", id );
                app.getAdvisory().send( BAD_MSG_FORMAT, ERROR_SEVERITY, RPC_CATEGORY,   
										data, "PROCESS_TRANSPORT" );
			} 
			catch ( java.lang.Exception ignored ) 
			{}
			
			return;
		} 
				
		int fieldStart = "^request^".length();
		// Example: a short name "^request^Calc^add" gives fieldStart 9 and firstFieldEnd 13, so
		// the implementation class is namespace + "/Calc" and the method is "add", everything
		// after the second caret.
		int firstFieldEnd = operationRequestNameInClass.indexOf( '^', fieldStart );
		int secondFieldStart = firstFieldEnd + 1;
		int operationNameLength = operationRequestNameInClass.length();
		
		if ( firstFieldEnd == -1 ) 
		{
			try 
			{
				String errorMessage = "Incorrect class received for rpcServer :" + classFullName;
				app.getAdvisory().send( BAD_MSG_FORMAT, ERROR_SEVERITY, RPC_CATEGORY,   
										errorMessage, "PROCESS_TRANSPORT" );
			} 
			catch ( java.lang.Exception ignored ) 
			{}

			return;
		} 

		String serverImplClassName = namespace + "/" + operationRequestNameInClass.substring( fieldStart, firstFieldEnd );
		
		String methodName = operationRequestNameInClass.substring(secondFieldStart);
		
		MServerRequest request = null;

		try 
		{
			request = new MServerRequest(app, serverImplClassName, methodName, operationInstance, dataEvent);
		} 
		catch (MException classNotFoundException)
		{
			// If the class or operation cannot be resolved, the event is dropped with no advisory
			// and no confirmation.
			return;
		}
		
		MOperationImpl serverImpl = null;
		
		request.setTrackingInfo( operationInstance.getTrackingInfo() );
		MRpcServer rpcServer = (MRpcServer) dataEvent.getSource();
		String implID = rpcServer.getDestinationName();

		try
		{
			// The implementation is looked up per destination, so each server can host its own
			// MOperationImpl; a lookup failure is handled the same as none found.
			serverImpl = request.getOperationDescription().getOperationImpl(implID);
		} 
		catch( MOperationException exception )
		{
		}

		if ( serverImpl == null ) 
		{
			try 
			{
				String errorMessage = "No Operation implementation for this request : " 
										+ operationInstance.getClassDescription().getFullName();
				app.getAdvisory().send( BAD_OPERATION_CLASS, ERROR_SEVERITY, RPC_CATEGORY,   
										errorMessage, "PROCESS_TRANSPORT" );
			} 
			catch ( java.lang.Exception ignored ) 
			{}

			return;
		}
		
		if (request.getOperationDescription().isOneway())
		{
			serverImpl.onOnewayInvoke(request);
		}
		else
		{
			boolean reflectionSuccessful = false;
			
			try 
			{
				// Reflection dispatch is tried first for request-reply operations; onInvoke runs
				// only if it returns false or throws.
				reflectionSuccessful = serverImpl.onReflectionInvoke(request, dataEvent);
			}
			catch (Exception e)
			{
				// this is not fatal -- we can still send operation to execute onInvoke()
				e.printStackTrace();
			}
			
			if (!reflectionSuccessful)
			{
				// The reply format follows the server's transport type: 1 gives 3, 10 gives 5, and
				// anything else 2, the same mapping ClientOperation applies.
				int messageFormat = 2;

				switch ( rpcServer.getTransportType() ) 
				{
					case 1 :
						messageFormat = 3;
						break;
					case 10 :
						messageFormat = 5;
						break;
					default :
						break;
				}
				
				MServerReply reply = createReply( request, dataEvent, messageFormat );
			
				// A null reply means createReply failed, in which case onInvoke is skipped.
				if (reply != null)
				{
					serverImpl.onInvoke( request, reply );          
				}
			}
		}
		
		if (!rpcServer.isAutoConfirm() && !serverImpl.doesExplicitConfirmation())
		{
			try
			{
				dataEvent.confirm();
			}
			catch (MException ignored)
			{
			}
		}
	}
	
	
	//-----------------------------------------------------------------------------------

	MServerReply createReply( MServerRequest request, MDataEvent dataEvent, int messageFormat )
	{
		MServerReply reply = null;		
		try 
		{
			reply = new MServerReply(app,
					        request.getOperationClassName(), request.getOperationName());

			// The closure is copied only when the request holds "^userClosure^", and the value
			// written is request.getClosure().
			if (request.get( "^userClosure^" ) != null) 
				reply.set( "^userClosure^", request.getClosure() );
			
			reply.setReplyHandler( new EventReplySender( dataEvent, messageFormat ) );
		} 
		catch ( MException ex ) 
		{}
		
		return reply;	 
	}
}
