/*
 * Sends client requests for one operation over an MRpcClient in three modes: oneway (invoke),
 * blocking with a timeout (invokeWithTimeout) and callback-based (invokeAsync). Each mode checks
 * the operation's oneway flag and rejects a call while the busy flag is set. It then serializes
 * the request's operation instance in the transport's format and passes the tree to the client.
 * The blocking mode unmarshals the reply tree itself. The asynchronous mode leaves both that and
 * the clearing of busy to the shared AsyncReplyListener.
 */
package com.tibco.sdk.rpc;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.MRestrictedMethodException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.metadata.MInstance;
import com.tibco.sdk.metadata.MOperationDescription;

//-----------------------------------------
// ClientOperation class
//-----------------------------------------

public class ClientOperation extends RpcOperationBase implements MOperationConstants
{
	protected AsyncReplyListener	asyncListener;
	protected MRpcClient			client;
	/**
	 * Serialization format chosen in the constructor from the client's transport type: type 1
	 * gives 3, type 10 gives 5, and any other type keeps 2.
	 */
	protected int					transportFormat = 2;


    //-------------------------------------------------------------

    
	ClientOperation(MApp app, MOperationDescription operationDescription,
					MRpcClient client)
			throws MException
	{
		super( app, operationDescription.getDeclaringClassDescription(),
				operationDescription);

		if ( !getOperationDescription().isOneway() )
		{
            // Only request-reply operations get a reply listener; invokeAsync, its only user,
            // refuses oneway operations before touching it.
            asyncListener = new AsyncReplyListener( app, this );

            // return value unused; called for its side effect
		    operationDescription.getResultAndExceptionClassDescription();
		}

		this.client = client;

        if ( this.client.getTransportType() == 1 )
            transportFormat = 3;
        else if ( this.client.getTransportType() == 10 )
            transportFormat = 5;
	}


    //-------------------------------------------------------------

    
	@Override
	public void invoke( MClientRequest request )
            throws MException
	{
        
        if ( !getOperationDescription().isOneway() )
        {
            throw new MRestrictedMethodException("AESDKJ-0476");
        }
        else
        {
            if ( isBusy() )
            {
                throw new MOperationBusyException();
            }

            setBusy( true );

            clientRequest = request;
            // A oneway call has no reply, so the reply left from any earlier call is cleared.
            clientReply = null;

            try
            {
                MTree tree = request.getOperationInstance().serialize( transportFormat );

                // Busy is cleared even when serialization or the send throws.
                client.onewayInvoke(tree);
            }
            finally
            {
                setBusy( false );
            }
        }
    }


    //-------------------------------------------------------------

    
	@Override
	public void invokeWithTimeout( MClientRequest request, long timeout )
            throws MException
	{
        if ( getOperationDescription().isOneway() )
        {
            throw new MRestrictedMethodException("AESDKJ-0475");
        }
        else
        {
            if ( isBusy() )
            {
                throw new MOperationBusyException();
            }

            setBusy( true );

            clientRequest = request;

            MTree replyTree = null;

            try 
            {
                MTree tree = request.getOperationInstance().serialize( transportFormat );

                // Blocks until the reply tree arrives or the timeout passes; a failure propagates
                // with busy already cleared by the finally block.
                replyTree = client.syncInvoke(tree, timeout);
            } 
            catch ( MException ex ) 
            {
                throw ex;
            }
            finally
            {
                // Busy is cleared even when serialization or the sync call fails; unmarshalling
                // happens after this.
                setBusy( false );
            }

            // The reply tree becomes a typed MInstance through the class registry's data factory;
            // if this throws, clientReply keeps its earlier value.
            MInstance operationInstance = (MInstance) m_app.getClassRegistry().
                                                            getDataFactory().
                                                                newData( replyTree );

            MClientReply reply = new MClientReply( m_app, m_classDescription, m_operationDescription );
            reply.setOperationInstance( operationInstance );

            reply.setTrackingInfo( replyTree.getTrackingInfo() );

            setClientReply(reply);
		}
	}


    //------------------------------------------------------------
    
	@Override
	public void invokeAsync( MClientRequest request, 
                             MOperationReplyListener replyListener, long timeout )
				throws MException
	{
		if ( getOperationDescription().isOneway() )
		{
			throw new MRestrictedMethodException("AESDKJ-0475");
		}
		else
		{
			if ( isBusy() )
			{
				throw new MOperationBusyException();
			}

			setBusy( true );

			clientRequest = request;

			boolean sent = false;
			try
			{
				MTree tree = request.getOperationInstance().serialize( transportFormat );

				// The shared listener is armed before the send so that a reply arriving at once
				// still finds the user's callback. It holds one callback at a time, which the busy
				// check guards.
				asyncListener.setListenerWithTimeout( replyListener, timeout );

				// Busy stays set until the AsyncReplyListener gets a reply or the timeout, unless
				// serialization or the send throws.
				client.asyncInvoke( tree, asyncListener, timeout );
				// Set only after asyncInvoke returns, so an exception from serialization or the
				// send leaves it false.
				sent = true;
			}
			finally
			{
				if ( !sent )
					setBusy( false );
			}
		}
	}

}
