/*
 * Wraps one received JMS message together with the tree unpacked from it and the subscriber source
 * that received it. Confirmation acknowledges the message. A reply is packed with the subscriber's
 * marshaller and sent on a short-lived session opened by the source's MJmsSession. The event is
 * created with no publisher, and the context object is only stored.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MSubscriberEventSource;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Data event for one received JMS message. Replies go to the message's JMSReplyTo destination.
 */
public class MJmsDataEvent extends MDataEvent {
    protected Message message;
    protected Object context;

    public MJmsDataEvent(Message message, MSubscriberEventSource source, MTree tree, Object context) {
        super(source, tree, (MPublisher) null);
        this.message = message;
        this.context = context;
    }

    @Override
    public String getDestinationName() throws MException {
        return source.getDestinationName();
    }

    /**
     * Acknowledges the message, which confirms it and the earlier ones of its session.
     */
    @Override
    public void confirm() throws MException {
        try {
            message.acknowledge();
        } catch (JMSException e) {
            throw new MNestedException("AESDKJ-0518", e);
        }
    }

    @Override
    public void sendReply(MTree reply) throws MException {
        // The source's session must be an MJmsSession. The cast sits outside the try, so a
        // different session type fails with a ClassCastException rather than an MException.
        MJmsSession session = (MJmsSession) source.getSession();
        try {
            Destination replyTo = message.getJMSReplyTo();
            if (replyTo == null) {
                // This MException is not caught below, so it reaches the caller unchanged.
                throw new MException("AESDKJ-0517");
            }
            Message out = JmsSubscriber.marshaller.pack(reply);
            // A new session is opened for every reply and closed in the finally block. Closing a
            // JMS session also closes the producers created on it, so the producer is released
            // even if send throws.
            Session replySession = session.createReplySession();
            try {
                MessageProducer producer = replySession.createProducer(replyTo);
                producer.send(out);
                producer.close();
            } finally {
                replySession.close();
            }
        } catch (JMSException e) {
            throw new MNestedException("AESDKJ-0518", e);
        } catch (javax.naming.NamingException e) {
            throw new MNestedException("AESDKJ-0518", e);
        }
    }

    @Override
    public String getMessageId() {
        try {
            return message.getJMSMessageID();
        } catch (JMSException e) {
            // A failure reading the ID yields null instead of an exception.
            return null;
        }
    }

    public Message getMessage() {
        return message;
    }
}
