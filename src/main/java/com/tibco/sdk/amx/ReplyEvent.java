/*
 * Models an incoming request, handed to listeners, that can be answered through a ReplySink. The
 * reply subject and sink given at construction are used by sendReply. It copies the reply's text
 * body into a new tree, converts that tree to an envelope and delivers the envelope body to the
 * reply subject. isReplied and getReply then report that reply; confirm does nothing.
 */
package com.tibco.sdk.amx;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MSubscriberEventSource;

public class ReplyEvent extends MDataEvent
{
    private MTree reply;
    /**
     * Set by sendReply before conversion, so it stays true even if conversion or delivery then
     * throws.
     */
    private boolean replied = false;
    private String replySubject = null;
    private ReplySink sender = null;

    public ReplyEvent(MSubscriberEventSource subscriber,
	MTree data,
	MPublisher publisher,
    String replySubject,
    ReplySink sender)
    {
	super(subscriber,
	    data,
	    publisher);
	this.replySubject = replySubject;
	this.sender = sender;
    }
    
    public void confirm()
    throws MException
    {
    }

    public String getDestinationName()
    throws MException
    {
	return this.source.getDestinationName();
    }

    public void sendReply(MTree msg)
    throws MException
    {
	replied = true;
	// Only the text body of msg is kept; the new tree is built with format 5.
	reply = new MTree(null, 5);
	reply.setTextBody(msg.getTextBody());
	Envelope data = AmxMessageConverter.toMessage(reply);
	// Headers on the converted envelope are dropped; only its body string reaches the sink.
	sender.deliver(replySubject, data.getBody());
    }
    
    public boolean isReplied()
    {
	return replied;
    }
    
    public MTree getReply()
    throws MException
    {
	return reply;
    }

}
