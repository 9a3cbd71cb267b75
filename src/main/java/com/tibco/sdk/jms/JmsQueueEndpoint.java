/*
 * Sends messages to a JMS queue and runs blocking request/reply over it. The constructor resolves
 * the queue and binds a sender to it on a long-lived queue session. The queue is taken as given,
 * looked up in JNDI, or created by name. publish, publishWithReplyTo and sendMessage all go
 * through dispatch, which sends under the same lock that setDestinationName holds while it swaps
 * the queue and sender. Each call to the two request methods opens its own session and temporary
 * reply queue, sends, blocks for one reply, and closes them in finally.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTimeoutException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.tools.MTrace;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.naming.NamingException;

/**
 * After construction, queue and sender change only inside setDestinationName, under the shared
 * lock.
 */
class JmsQueueEndpoint extends AbstractJmsDestination {
    protected QueueSession session;
    protected Queue queue;
    protected QueueSender sender;

    public JmsQueueEndpoint(MComponentRegistry cRegistry, String instanceName, MSession session, MJmsEndpointSpec spec, int kind, Queue queue) throws MException {
        super(cRegistry, instanceName, session, spec, kind);
        // May be null, in which case initialize resolves it from spec.destinationName, so it must
        // be assigned before initialize runs.
        this.queue = queue;
        initialize();
    }

    @Override
    public void setDisableMessageId(boolean disableMessageID) {
        // A JMS failure is only written to the default trace and the call returns normally.
        try {
            this.sender.setDisableMessageID(disableMessageID);
        } catch (JMSException ex) {
            MTrace.getDefaultTrace().stackTrace(ex);
        }
    }

    @Override
    public String getDestinationName() {
        try {
            return this.queue.getQueueName();
        } catch (JMSException ex) {
            MTrace.getDefaultTrace().stackTrace(ex);
            return null;
        }
    }

    /**
     * The session must exist before createQueue can serve as the fallback, and the queue must be
     * resolved before the sender is bound to it. A JNDI binding wins over creating a queue by
     * name, and JMS and naming errors both surface as MNestedException.
     */
    private final void initialize() throws MException {
        try {
            this.session = ((MJmsSession) super.session).createQueueSession(Session.AUTO_ACKNOWLEDGE);
            if (this.queue == null) {
                Object bound = ((MJmsSession) super.session).lookupJndi(this.spec.destinationName);
                if (bound != null) {
                    this.queue = (Queue) bound;
                } else {
                    this.queue = this.session.createQueue(this.spec.destinationName);
                }
            }
            this.sender = JmsEnvironmentHelper.createSender(this.session, this.queue);
            // Sets the sender's default; dispatch also passes deliveryMode explicitly on each
            // send.
            this.sender.setDeliveryMode(this.deliveryMode);
        } catch (JMSException ex) {
            throw new MNestedException("AESDKJ-0518", ex);
        } catch (NamingException ne) {
            throw new MNestedException("AESDKJ-0518", ne);
        }
    }

    @Override
    public void finalize() throws Throwable {
        this.sender.close();
        this.sender = null;
        this.session.close();
        this.session = null;
        super.finalize();
    }

    @Override
    public void publish(MTree msg) throws MException {
        try {
            Message jmsMsg = packMessage(msg);
            // A null from packMessage makes publish a silent no-op rather than an error.
            if (jmsMsg == null) {
                return;
            }
            dispatch(jmsMsg, this.spec.timeout);
        } catch (JMSException ex) {
            throw new MNestedException("AESDKJ-0518", ex);
        }
    }

    @Override
    public void publishWithReplyTo(MTree msg, MSubscriber replyTo) throws MException {
        try {
            Message jmsMsg = packMessage(msg);
            if (jmsMsg == null) {
                return;
            }
            // The subscriber's consumer object must be a JMS Destination, and it is set before
            // dispatch so it travels with the message and its own timeout is used for the send.
            jmsMsg.setJMSReplyTo((Destination) replyTo.getConsumerObject());
            dispatch(jmsMsg, replyTo.getTimeout());
        } catch (JMSException ex) {
            throw new MNestedException("AESDKJ-0518", ex);
        }
    }

    @Override
    public MTree requestTree(MTree request, long timeout) throws MException {
        TemporaryQueue queue = null;
        QueueReceiver receiver = null;
        QueueSession session = null;
        try {
            session = ((MJmsSession) super.session).createQueueSession(Session.AUTO_ACKNOWLEDGE);
            Message jmsMsg = packMessage(request);
            if (jmsMsg == null) {
                // Returning here still runs finally, which closes the per-call session.
                return null;
            }
            queue = session.createTemporaryQueue();
            jmsMsg.setJMSReplyTo(queue);
            dispatch(jmsMsg, timeout);
            // The receiver is created after sending; a reply already on the temporary queue waits
            // there until consumed. The second argument is the JMS message selector, taken from
            // spec.getDurableName().
            receiver = session.createReceiver(queue, this.spec.getDurableName());
            Message reply = timeout <= 0 ? receiver.receive() : receiver.receive(timeout);
            if (reply == null) {
                throw new MTimeoutException("AESDKJ-0454", '(' + Long.toString(timeout) + ')');
            }
            return unpackMessage(reply);
        } catch (JMSException ex) {
            throw new MNestedException("AESDKJ-0518", ex);
        } catch (NamingException ne) {
            throw new MNestedException("AESDKJ-0518", ne);
        } finally {
            // The order is receiver, then temporary queue, then session, because JMS will not
            // delete a temporary queue that still has an open consumer. A JMSException at any step
            // skips the remaining steps.
            try {
                if (receiver != null) {
                    receiver.close();
                }
                if (queue != null) {
                    queue.delete();
                }
                if (session != null) {
                    session.close();
                }
            } catch (JMSException e) {
            }
        }
    }

    @Override
    protected final void dispatch(Message msg, long timeout) throws JMSException {
        // Correlation id and perf recording happen outside the lock; nextMessageId runs only if
        // the send did not throw.
        applyCorrelationId(msg);
        JmsEnvironmentHelper.recordMessagePerf(this.registry, this.perfMonId, msg);
        // Shares lock with setDestinationName so a send never sees a queue and sender from
        // different destinations.
        synchronized (this.lock) {
            JmsEnvironmentHelper.sendMessage(this.sender, this.queue, msg, this.deliveryMode, timeout, this.priority);
        }
        nextMessageId();
    }

    @Override
    public void setDestinationName(String destName) throws MException {
        // Resolves the name the same way initialize does. When useTibjmsVendor is set, the
        // existing sender is kept, since dispatch passes this.queue on every send; otherwise the
        // sender is closed and rebuilt for the new queue.
        synchronized (this.lock) {
            try {
                Object bound = ((MJmsSession) super.session).lookupJndi(destName);
                if (bound != null) {
                    this.queue = (Queue) bound;
                } else {
                    this.queue = this.session.createQueue(destName);
                }
                if (!JmsEnvironmentHelper.useTibjmsVendor) {
                    this.sender.close();
                    this.sender = this.session.createSender(this.queue);
                }
                this.sender.setDeliveryMode(this.deliveryMode);
            } catch (JMSException ex) {
                throw new MNestedException("AESDKJ-0518", ex);
            } catch (NamingException ne) {
                throw new MNestedException("AESDKJ-0518", ne);
            }
            // Updated only when nothing above threw, so a failed lookup leaves spec naming the
            // previous destination.
            this.spec.destinationName = destName;
        }
    }

    @Override
    public void unsubscribe(String name) throws MException {
        // Queue endpoints do not support unsubscribe; every call throws.
        throw new MException("AESDKJ-0428");
    }

    @Override
    public void sendMessage(Message msg) throws MException {
        try {
            // A null message is ignored; otherwise the caller's JMS message is sent as is, without
            // packMessage.
            if (msg == null) {
                return;
            }
            dispatch(msg, this.spec.timeout);
        } catch (JMSException ex) {
            throw new MNestedException("AESDKJ-0518", ex);
        }
    }

    @Override
    public Message requestMessage(Message request, long timeout) throws MException {
        TemporaryQueue queue = null;
        QueueReceiver receiver = null;
        QueueSession session = null;
        try {
            session = ((MJmsSession) super.session).createQueueSession(Session.AUTO_ACKNOWLEDGE);
            Message jmsMsg = request;
            if (jmsMsg == null) {
                return null;
            }
            queue = session.createTemporaryQueue();
            jmsMsg.setJMSReplyTo(queue);
            dispatch(jmsMsg, timeout);
            receiver = session.createReceiver(queue, this.spec.getDurableName());
            Message reply = timeout <= 0 ? receiver.receive() : receiver.receive(timeout);
            if (reply == null) {
                throw new MTimeoutException("AESDKJ-0454", '(' + Long.toString(timeout) + ')');
            }
            return reply;
        } catch (JMSException ex) {
            throw new MNestedException("AESDKJ-0518", ex);
        } catch (NamingException ne) {
            throw new MNestedException("AESDKJ-0518", ne);
        } finally {
            try {
                if (receiver != null) {
                    receiver.close();
                }
                if (queue != null) {
                    queue.delete();
                }
                if (session != null) {
                    session.close();
                }
            } catch (JMSException e) {
            }
        }
    }
}
