/*
 * Shared state for client and server RPC operations: a busy flag that allows one call in flight at
 * a time, plus the current request, its reply and a reply listener. Subclasses implement the three
 * invoke modes. Each mode checks isBusy, sets busy, stores the request, and clears busy when the
 * call ends; in asynchronous mode that happens on another thread.
 */
package com.tibco.sdk.rpc;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MOperationDescription;

//-----------------------------------------
// RpcOperationBase class
//-----------------------------------------

public abstract class RpcOperationBase extends MBaseOperation {

    /**
     * Read and written through the synchronized accessors, since listener and timer threads clear
     * it while a caller's thread checks it.
     */
    protected boolean                   busy;
    protected MClientRequest            clientRequest;
    /**
     * Holds the last reply stored through setClientReply, or null if none has been stored.
     */
    protected MClientReply              clientReply;
    protected MOperationReplyListener	replyListener;


    protected RpcOperationBase( MApp app,
                                String operationClassName, String operationName   )
                    throws MException
    {
        super( app, operationClassName, operationName );
    }


	protected RpcOperationBase( MApp app,
							MClassDescription cd, MOperationDescription od )
					throws MException
	{
		super( app, cd, od );
	}


    //---------------------------------------------------------------------------

    public abstract void invoke(MClientRequest request)
            throws MException;

    //---------------------------------------------------------------------------

    public abstract void invokeWithTimeout(MClientRequest request, long timeout)
            throws MException;


    //------------------------------------------------------------

    public abstract void invokeAsync(MClientRequest request,
                                     MOperationReplyListener replyListener,
                                     long timeout )
            throws MException;


    //---------------------------------------------------------------------------

    protected synchronized void setBusy( boolean busy )
    {
        this.busy = busy;
    }


    //---------------------------------------------------------------------------

    protected synchronized boolean isBusy()
    {
        return busy;
    }


    //---------------------------------------------------------------------------

    MClientRequest getClientRequest()
    {
        return clientRequest;
    }


    //---------------------------------------------------------------------------

    MClientReply getClientReply()
    {
        return clientReply;
    }


    //---------------------------------------------------------------------------

    void setClientReply( MClientReply reply )
    {
        clientReply = reply;
    }
}
