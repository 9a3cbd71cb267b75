/*
 * Receives envelopes and turns each into events for the source's listeners. The constructor wires
 * an AmxConsumerListener as delegate before taking a stats id. onMessage counts the message,
 * converts it to an MTree and lets the delegate's transformation decide whether to keep it. A kept
 * message is dispatched as a ReplyEvent that carries the sender as reply subject plus the sink for
 * answers. A conversion failure is dispatched as an exception event instead, while a
 * transformation failure is dropped silently.
 */
package com.tibco.sdk.amx;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.EventEndpoint;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MEvent;
import com.tibco.sdk.events.MEventListener;
import com.tibco.sdk.events.MExceptionEvent;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.tools.StatsTracker;

import java.util.Enumeration;

public class RpcSubscriber
    extends EventEndpoint
{
	protected MSubscriberEventSource source;
	private AmxSession session;
	protected MComponentRegistry registry;
	protected static AmxMessageConverter codec = new AmxMessageConverter();
	protected int perfId = StatsTracker.INVALID_ID;

	/*
	* Constructor
	*/
    public RpcSubscriber(
	MSubscriberEventSource source,
	MSession session,
	MEndpointSpec spec,
	boolean closed)
	throws MException
    {
	super(spec);
	// The cast requires an AmxSession; any other session type fails here with ClassCastException.
	this.session = (AmxSession)session;
	this.source = source;
	this.closed = closed;
	this.registry = source.getRegistry();

	createListener();
	if (registry.getPerfMon() != null)
	    this.perfId = registry.getPerfMon().getId(source.getName());
    }

    private void createListener()
    throws MException
    {
	// The spec must be an RpcEndpointSpec; that class's clone keeps the type, so cloned specs
	// still pass this cast.
	RpcEndpointSpec rpcSpec = (RpcEndpointSpec)spec;
	delegate = new AmxConsumerListener(source,
	    session,
	    rpcSpec,
	    this);
    }

    public void connect()
    throws MException
    {
	closed = false;
    }

    public int getPriority()
    {
	return 10;
    }

    public MSession getSession()
    {
	return session;
    }

    public MEvent onMessage(Envelope message, String sender, ReplySink replySink)
    {
	source.incrementMessagesReceivedCount();
	MTree data = null;
	try
	{
	    data = codec.fromMessage(message);
	}
	catch (MException e)
	{
	    // data is still null here, so the exception event's ReplyEvent carries no tree, and the
	    // raw envelope goes into the event state instead.
	    reportError(message, data, e, sender, replySink);
		return null;
	}
	try
	{
	    if (!delegate.applyTransformation(data))
		return null;
	} 
	catch (MException e)
	{
	    // Transformation errors are dropped without telling listeners, unlike conversion errors.
	    return null;
	}
	// The sender string becomes the reply subject, so sendReply delivers back to it through the
	// same sink.
	MEvent evt = new ReplyEvent(source,
	    data,
	    null,
	    sender,
	    replySink);
	dispatchToListeners(evt);
	return evt;
    }

    /*
    * Reports a message that could not be converted to the
    * listeners as an exception event.
    */
    private void reportError(Envelope message,
	MTree data,
	MException e,
	String sender,
	ReplySink replySink
    )
    {
	ReplyEvent evt = new ReplyEvent(source,
	    data,
	    null,
	    sender,
	    replySink);
	MExceptionEvent eEvt = new MExceptionEvent(source, evt);
	eEvt.setState(e,
	    new MTree(message));
	dispatchToListeners(eEvt);
    }

    private void dispatchToListeners(MEvent evt)
    {
	// WARNING: if the listener code throws an
	// exception, this will bubble back here;
	// there's no point in catching it, just
	// need to be aware of it - exceptions in
	// the callback code are not our responsibility.
	Enumeration e = source.getListeners();
	// Listeners run in order on the calling thread, so one that throws keeps the later ones from
	// seeing this event.
	while (e.hasMoreElements())
	{
	    ((MEventListener)e.nextElement()).onEvent(evt);
	}
    }
}
