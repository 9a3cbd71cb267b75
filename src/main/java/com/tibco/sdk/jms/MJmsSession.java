/*
 * Opens JMS sessions on the connections of one connection spec and runs dispatch for the JMS
 * subscribers queued on it. Construction registers the session as a component and makes it both
 * the application's session and the static current session, which newTextMessage uses to create
 * outgoing text messages for the marshaller. Subscribers join with requeue and leave with enqueue.
 * Each nextEvent call takes a snapshot of the queue and starts its round one subscriber further
 * on. destroy empties the queue, closes the message factory and the connections, and clears
 * current if it still points here.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.events.MSession;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * A session on a JMS server. It registers itself with the application's component registry and
 * joins the application's JMS dispatch rotation. Started subscribers are queued on it; each
 * dispatch polls them in turn and hands a received message to its subscriber.
 */
public class MJmsSession extends MSession {

    /**
     * The most recently created session; text messages for trees are created through it.
     */
    private static MJmsSession current;

    private MJmsConnectionSpec spec;
    private JmsConnectionHolder connections;
    /**
     * Created lazily by newTextMessage for the first text message and closed by destroy; it is
     * only used while holding this session's monitor.
     */
    private Session messageFactory;
    private final Vector subscribers = new Vector();
    /**
     * Index in subscribers where the next dispatch round starts; it is adjusted when a subscriber
     * before it is removed.
     */
    private int next = 0;

    public MJmsSession(MApp app, String name, MJmsConnectionSpec spec) {
        super(name);
        this.m_app = app;
        this.spec = spec;
        this.connections = new JmsConnectionHolder(spec);
        registry = app.getComponentRegistry();
        registry.addComponent(this);
        app.setSession(this);
        // A later session replaces this one as current, so from then on text messages are made on
        // the newest session.
        current = this;
    }

    public MJmsConnectionSpec getConnectionSpec() {
        return spec;
    }

    /**
     * 1 for a queue connection factory, 2 for a topic connection factory.
     */
    public int getConnFactoryType() {
        return spec.connFactoryType;
    }

    public TopicSession createTopicSession(int ackMode) throws JMSException, NamingException {
        // Sessions are non-transacted, and the acknowledge mode is passed through as given.
        return connections.getTopicConnection().createTopicSession(false, ackMode);
    }

    public QueueSession createQueueSession(int ackMode) throws JMSException, NamingException {
        return connections.getQueueConnection().createQueueSession(false, ackMode);
    }

    /**
     * A session of the factory type of this connection, used to send replies.
     */
    Session createReplySession() throws JMSException, NamingException {
        // Any factory type other than 2, including 0 when the spec leaves the field unset, gives a
        // queue session.
        if (getConnFactoryType() == 2) {
            return createTopicSession(Session.AUTO_ACKNOWLEDGE);
        }
        return createQueueSession(Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * Looks the name up in the JNDI context. Returns null without JNDI, or when nothing is bound
     * under the name.
     */
    public Object lookupJndi(String name) throws NamingException {
        // The lookup is skipped when JNDI is off or the context or name is null. Only a missing
        // binding becomes null; other naming errors propagate.
        if (!spec.isUsingJndi || spec.initialCtx == null || name == null) {
            return null;
        }
        try {
            return spec.initialCtx.lookup(name);
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Creates a text message through the most recently created session, or returns null when no
     * session exists.
     */
    public static Message newTextMessage(String text) throws JMSException {
        MJmsSession session = current;
        if (session == null) {
            return null;
        }
        // Locking the session serializes lazy creation of the factory and its use across threads.
        synchronized (session) {
            try {
                if (session.messageFactory == null) {
                    session.messageFactory = session.createReplySession();
                }
            } catch (NamingException e) {
                // A naming failure while opening the factory session is rethrown as a JMSException
                // that links the original.
                JMSException jex = new JMSException(e.getMessage());
                jex.setLinkedException(e);
                throw jex;
            }
            return session.messageFactory.createTextMessage(text);
        }
    }

    /**
     * Queues a started subscriber for dispatch.
     */
    public synchronized void requeue(JmsSubscriber subscriber) {
        // Adding a subscriber twice has no effect, so each subscriber is polled at most once per
        // round.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    /**
     * Takes a paused or stopped subscriber out of dispatch.
     */
    public synchronized void enqueue(JmsSubscriber subscriber) {
        int idx = subscribers.indexOf(subscriber);
        if (idx >= 0) {
            subscribers.remove(idx);
            // Example: with [A, B, C] and next 2, removing A leaves [B, C] with next 1, so C still
            // starts the next round.
            if (idx < next) {
                next--;
            }
        }
    }

    /**
     * The number of subscribers waiting for messages on this session.
     */
    public synchronized int pendingCount() {
        return subscribers.size();
    }

    /**
     * Polls every queued subscriber once without waiting; if none has a message, waits up to the
     * timeout on the next subscriber in turn (a negative timeout waits without limit). The first
     * message received is handed to its subscriber.
     *
     * @return true if a message was dispatched
     */
    public boolean dispatchTimed(long timeout) {
        JmsSubscriber[] queued;
        int start;
        synchronized (this) {
            // The snapshot is taken and next advanced under the lock; receive and handleMessage
            // then run without it. Handlers can therefore call requeue or enqueue without waiting
            // on this session, and a subscriber removed meanwhile may still be polled in this
            // round.
            queued = (JmsSubscriber[]) subscribers.toArray(new JmsSubscriber[0]);
            if (next >= queued.length) {
                next = 0;
            }
            start = next;
            next++;
        }
        if (queued.length == 0) {
            return false;
        }
        // Example: with [A, B, C] and start 1, the polling order is B, C, A; the first non-null
        // message ends the round.
        for (int i = 0; i < queued.length; i++) {
            JmsSubscriber sub = queued[(start + i) % queued.length];
            Message message = sub.receive(0);
            if (message != null) {
                sub.handleMessage(message);
                return true;
            }
        }
        // A zero timeout returns after the polling pass without a second wait.
        if (timeout == 0) {
            return false;
        }
        // The wait goes to the subscriber the round started at, so successive calls spread their
        // waits over the queue.
        JmsSubscriber sub = queued[start % queued.length];
        Message message = sub.receive(timeout);
        if (message != null) {
            sub.handleMessage(message);
            return true;
        }
        return false;
    }

    @Override
    public boolean nextEvent(long timeout) throws MException {
        return dispatchTimed(timeout);
    }

    /**
     * Leaves the dispatch rotation and closes the connections of this session.
     */
    public void destroy() throws MException {
        m_app.setSecondarySession(this);
        remove();
        synchronized (this) {
            subscribers.clear();
            try {
                if (messageFactory != null) {
                    messageFactory.close();
                    messageFactory = null;
                }
            } catch (JMSException e) {
                throw new MNestedException("AESDKJ-0518", e);
            } finally {
                // The connections are closed and current is cleared even when closing the message
                // factory fails; that failure is then rethrown wrapped.
                connections.close();
                if (current == this) {
                    current = null;
                }
            }
        }
    }
}
