/*
 * Runs an RPC operation against a local MOperationImpl instead of a transport, offering oneway,
 * timed and asynchronous calls. Requests are wrapped as MServerRequest, and replies are created
 * with OperationReplyForwarder as their handler, so the implementation's reply() stores the client
 * reply and sets the completed flag. The timed mode runs the implementation on a new thread
 * through TimeoutHandler and polls that flag. The asynchronous mode also starts it on a thread,
 * and relies on an MTimer whose event, routed to TimeoutHandler, clears busy and calls the user's
 * listener.
 */
package com.tibco.sdk.rpc;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.MRestrictedMethodException;
import com.tibco.sdk.MTimeoutException;
import com.tibco.sdk.events.MTimer;

//-----------------------------------------
// ServerOperation class
//-----------------------------------------

public class ServerOperation extends RpcOperationBase implements MOperationConstants
{
	protected OperationReplyForwarder		replyForwarder;
	protected MOperationImpl				operationImpl;

	/**
	 * Set true by invokeAsync and false by invokeWithTimeout; the forwarder stops the timer only
	 * when it is true.
	 */
	protected boolean						asyncReply;
	protected MTimer						timer;
	protected TimeoutHandler				timeoutHandler;
	/**
	 * Reset to false at the start of each call with a reply, and set true when the implementation
	 * replies.
	 */
	protected boolean						completed;
	/**
	 * The same closure string is set as "^closure^" on every reply this class creates.
	 */
	private static String					defaultClosure	= new String("1");


    
	protected ServerOperation(MApp app, MOperationImpl operationImpl)
			throws MException
	{
		super(app, operationImpl.getClassDescription(), operationImpl.getOperationDescription());

		this.operationImpl = operationImpl;

        this.replyForwarder = new OperationReplyForwarder(this);

        this.timeoutHandler = new TimeoutHandler(this);
	}


    //-----------------------------------------------------------------

	@Override
	public void invoke(MClientRequest request)
            throws MException
	{
        if (!operationImpl.getOperationDescription().isOneway())
        {
			throw new MRestrictedMethodException("AESDKJ-0476");
        }
        else
        {
            if ( isBusy() )
            {
                throw new MOperationBusyException();
            }

            try
            {
                setBusy( true );

                this.clientRequest = request;

				// Oneway implementations run on the caller's thread; busy is cleared by finally
				// whether or not they throw.
				operationImpl.onOnewayInvoke( new MServerRequest(request) );

			}
            catch( MException e )
            {
                throw e;
            }
            finally 
            {
                setBusy( false );
            }
        }
    }


    //-----------------------------------------------------------------

	@Override
	public void invokeWithTimeout(MClientRequest request, long aTimeout)
            throws MException
	{
        if (operationImpl.getOperationDescription().isOneway())
        {
			throw new MRestrictedMethodException("AESDKJ-0475");
        }
        else
        {
            if ( isBusy() )
            {
                throw new MOperationBusyException();
            }

            try
            {
                setBusy( true );

                asyncReply = false;

                clientRequest = request;

                setCompleted(false);

                MServerReply reply = new MServerReply( m_app,
                        request.getClassDescription(),
                        request.getOperationDescription() );

				reply.set( "^closure^", defaultClosure );

                // The request's user closure, when present, is copied so the reply carries it
                // back.
                Object userClosure = this.clientRequest.get( "^userClosure^" );

                if ( userClosure != null )
                {
                    reply.set( "^userClosure^", userClosure );
                }

                /* the callback passed to operationImpl is what sets the request completed flag */
                reply.setReplyHandler(replyForwarder);

                MServerRequest serverRequest = new MServerRequest(request);

                // With a positive timeout the implementation runs on its own thread while this
                // thread polls completed every 100 ms. For example, a timeout of 250 sleeps 100,
                // 100 and 100 ms, taking the counter to -50, so up to 300 ms pass before it gives
                // up.
                if ( aTimeout > 0 )
                {
                    this.timeoutHandler.setRequestAndReply( serverRequest, reply );

                    new Thread( this.timeoutHandler ).start();

                    long totalSleepTime = aTimeout;

                    while ( !isCompleted()  &&  totalSleepTime > 0 )
                    {
                        try
                        {
                            Thread.sleep( 100 );
                        }
                        catch (Exception e) {}
                        totalSleepTime -= 100;
                    }
                }
                else
                {
                    // With no positive timeout the implementation runs on this thread and must
                    // call reply() before it returns, or the check below throws a timeout.
                    operationImpl.onInvoke( serverRequest, reply );
                }

			}
            catch( MException e )
            {
                throw e;
            }
            finally 
            {
                setBusy( false );
            }

            // A call whose implementation has not replied ends in MTimeoutException after busy is
            // cleared; the implementation thread may still be running and reply later.
            if ( !isCompleted() )
                throw new MTimeoutException( "AESDKJ-0454", '(' + Long.toString(aTimeout) + ')' );
        }
    }


    //------------------------------------------------------------

	@Override
	public void invokeAsync(MClientRequest request,
                            MOperationReplyListener replyListener,
                            long aTimeout)
              throws MException
	{
        if (operationImpl.getOperationDescription().isOneway())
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

            asyncReply = true;

            clientRequest = request;

            // The listener is set before the timer starts so the timer event finds the callback.
            this.timeoutHandler.setReplyListener( replyListener );

            setCompleted(false);

            // The timer starts before the implementation thread, so the timeout counts from here.
            startTimer( aTimeout );

            try
            {
                MServerRequest serverRequest = new MServerRequest(request);

                MServerReply reply = new MServerReply( m_app,
                        request.getClassDescription(),
                        request.getOperationDescription() );

                reply.set( "^closure^", defaultClosure );

                Object userClosure = this.clientRequest.get( "^userClosure^" );

                if ( userClosure != null )
                {
                    reply.set( "^userClosure^", userClosure );
                }

                /* the callback passed to operationImpl is what sets the request completed flag */
                reply.setReplyHandler(replyForwarder);

                this.timeoutHandler.setRequestAndReply( serverRequest, reply );

                new Thread( this.timeoutHandler ).start();
            }
            catch(MException e)
            {
                // Setup failures are stored on the request instead of thrown; busy stays set, and
                // the running timer still delivers the request to the listener.
                request.setException(e);
            }
        }
    }


    //---------------------------------------------------------------------------

	void setCompleted(boolean value)
	{
		completed = value;
	}


    //---------------------------------------------------------------------------

	boolean isCompleted()
	{
		return completed;
	}


    //---------------------------------------------------------------------------

    boolean isAsync()
	{
		return asyncReply;
	}


    //------------------------------------------------------------

    void startTimer(long interval)
            throws MException
	{
		if (timer == null)
		{
            // The timer is created once, with TimeoutHandler as its listener; later calls only
            // change its interval and reactivate it.
            timer = new MTimer( m_app, m_app.newGUID().toString(),
                    (int)interval, false, this.timeoutHandler, true);
		}
		else
		{ 
            timer.setInterval( (int)interval );
            timer.activate();
		}
	}


    //------------------------------------------------------------

    void stopTimer()
    {
        if (timer != null)
        {
            try
            {
                // a 1 ms interval makes the timer fire right away
                timer.setInterval(1);
            }
            catch (Exception mexception)
            {
            }
        }
    }


    //---------------------------------------------------------------------------

	MOperationImpl getOperationImpl()
	{
		return operationImpl;
	}
}
