/*
 * Wraps the Rendezvous listener and message of one incoming request as a RequestContext, so
 * request-handling code can reach both through getListener and getMessage.
 */
package com.tibco.pof.rendezvous;

import com.tibco.pof.authorization.RequestContext;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;

import java.util.List;

public class RendezvousRequestContext implements RequestContext
{
    /**
     * Both fields are transient, so Java serialization of this context leaves them out.
     */
    transient protected TibrvMsg mMessage = null;
    transient protected TibrvListener mListener = null;
    
    public RendezvousRequestContext(TibrvListener listener, TibrvMsg message)
    {
	super();
	mListener = listener;
	mMessage = message;
    }
    
    public TibrvListener getListener()
    {
	return mListener;
    }
    
    public TibrvMsg getMessage()
    {
	return mMessage;
    }

    public List getLocales()
    {
	return null;
    }

}
