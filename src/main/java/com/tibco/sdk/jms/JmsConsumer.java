/*
 * Receiving half of a non-durable JMS subscription, used as the delegate of JmsSubscriber. The
 * constructor opens a topic or queue session, chosen by the connection-factory type. It then
 * resolves the destination through JNDI, creates it by name, or creates a temporary one when no
 * name is given. activate creates the message consumer, deactivate closes it, and receive polls
 * it. suspend and activate pass the owning subscriber to the session's enqueue and requeue calls,
 * and the inherited active flag records that a suspend happened. finalize deletes a temporary
 * destination and closes the session.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.events.SubscriberDelegate;
import com.tibco.sdk.tools.MTrace;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.naming.NamingException;

class JmsConsumer extends SubscriberDelegate {
  protected MJmsSession session;
  protected MessageConsumer consumer;
  protected MJmsEndpointSpec spec;
  protected Session jmsSession;
  protected Destination destination;
  protected boolean temporary = false;
  protected JmsSubscriber jmsSubscriber;

  protected JmsConsumer(MSubscriberEventSource src, MJmsSession session, MJmsEndpointSpec spec, JmsSubscriber sub)
      throws MException {
    super(src);
    this.session = session;
    this.spec = spec;
    this.jmsSubscriber = sub;
    createSession();
  }

  /**
   * Maps the timeout onto the three JMS receive forms: 0 polls without waiting, a negative value
   * blocks until a message arrives, and a positive value waits up to that many milliseconds.
   * Returns null when the consumer is closed or nothing arrives in time.
   */
  public Message receive(long timeout) {
    MessageConsumer consumer;
    // The field is copied under the monitor because the synchronized deactivate may set it to null
    // at the same time; only the local copy is used afterwards.
    synchronized (this) {
      consumer = this.consumer;
    }
    if (consumer == null) {
      return null;
    }
    Message msg = null;
    try {
      if (timeout == 0) {
        msg = consumer.receiveNoWait();
      } else if (timeout < 0) {
        msg = consumer.receive(0);
      } else {
        msg = consumer.receive(timeout);
      }

      // a successful receive resets the flag set after a failed one
      MApp app = session.getApp();
      // Here the app's active flag marks a receive failure that has already been reported;
      // clearing it lets the next failure be reported again.
      if (app.isActive()) {
        app.setActive(false);
      }
    } catch (JMSException jex) {
      try {
        // wait before reporting the failure
        if (timeout > 0) {
          // Without this pause, a caller polling in a loop would retry a failing consumer at once.
          Thread.sleep(timeout);
        }
      } catch (InterruptedException ignore) {
      }
      MApp app = session.getApp();
      // While the flag is set, later failures return null quietly until a successful receive
      // clears it.
      if (app.isActive()) {
        return msg;
      }

      String errMsg = "Consumer receive failed. JMS Error: " + jex.toString();
      errMsg += ", SesionName: " + spec.sessionName;
      errMsg += ", Destination: " + spec.destinationName;
      try {
        app.getAdvisory().send("RECEIVE_FAILED", "ERROR", "JMS", errMsg, "PROCESS_TRANSPORT");
      } catch (MException me) {
        MTrace.getDefaultTrace().stackTrace(me);
      }
      MTrace.getDefaultTrace().stackTrace(jex);
      MTrace.getDefaultTrace().sdkTrace(errMsg);
      // Set last, so only the first failure in a run sends the advisory and writes the traces.
      app.setActive(true);
    }
    return msg;
  }

  @Override
  public void activate() throws MException {
    try {
      if (!active) {
        // Type 2 selects the topic API throughout this class; any other value uses the queue API.
        if (session.getConnFactoryType() == 2) {
          // The second argument of createSubscriber and createReceiver is the JMS message
          // selector, so spec.getDurableName() filters what is delivered.
          consumer = ((TopicSession) jmsSession).createSubscriber((Topic) destination, spec.getDurableName(), false);
        } else {
          consumer = ((QueueSession) jmsSession).createReceiver((Queue) destination, spec.getDurableName());
        }
      } else {
        // After suspend, the subscriber is requeued instead of a second consumer being created.
        session.requeue(jmsSubscriber);
      }
      // In both branches, recover restarts delivery from the oldest unacknowledged message.
      jmsSession.recover();
    } catch (JMSException be) {
      throw new MNestedException("AESDKJ-0518", be);
    }
  }

  @Override
  public synchronized void deactivate() throws MException {
    try {
      if (consumer != null) {
        consumer.close();
        consumer = null;
      }
    } catch (JMSException be) {
      throw new MNestedException("AESDKJ-0518", be);
    }
  }

  @Override
  public Object getContext() {
    return this.destination;
  }

  private void createSession() throws MException {
    try {
      if (session.getConnFactoryType() == 2) {
        jmsSession = session.createTopicSession(JmsEnvironmentHelper.getSendEventId());
      } else {
        jmsSession = session.createQueueSession(JmsEnvironmentHelper.getSendEventId());
      }
      // A missing or empty name gives a temporary destination, and its generated name is written
      // back into the shared spec.
      if (spec.destinationName == null || spec.destinationName.length() == 0) {
        createTemporaryDestination();
      } else {
        createDestination();
      }
    } catch (JMSException be) {
      throw new MNestedException("AESDKJ-0518", be);
    } catch (NamingException e) {
      throw new MNestedException("AESDKJ-0518", e);
    }
  }

  private void createTemporaryDestination() throws JMSException {
    if (session.getConnFactoryType() == 2) {
      destination = ((TopicSession) jmsSession).createTemporaryTopic();
      spec.destinationName = ((Topic) destination).getTopicName();
    } else {
      destination = ((QueueSession) jmsSession).createTemporaryQueue();
      spec.destinationName = ((Queue) destination).getQueueName();
    }
    this.temporary = true;
  }

  private void createDestination() throws JMSException, NamingException {
    // A JNDI entry wins; otherwise the session creates the destination by name. The cast throws
    // ClassCastException if JNDI holds the other kind of destination.
    Object dest = session.lookupJndi(spec.destinationName);

    if (session.getConnFactoryType() == 2) {
      if (dest != null) {
        destination = (Topic) dest;
      } else {
        destination = ((TopicSession) jmsSession).createTopic(spec.destinationName);
      }
    } else {
      if (dest != null) {
        destination = (Queue) dest;
      } else {
        destination = ((QueueSession) jmsSession).createQueue(spec.destinationName);
      }
    }
  }

  @Override
  public void finalize() throws Throwable {
    super.finalize();
    deleteTemporaryDestination();
  }

  private void deleteTemporaryDestination() throws MException {
    try {
      if (temporary && destination != null) {
        if (JmsEnvironmentHelper.isAutoAcknowledge(session)) {
          ((TemporaryTopic) destination).delete();
        } else {
          ((TemporaryQueue) destination).delete();
        }
        // Fields are set to null after release, so a second call does nothing more.
        destination = null;
      }
      if (jmsSession != null) {
        jmsSession.close();
        jmsSession = null;
      }
    } catch (JMSException e) {
      MTrace.getDefaultTrace().stackTrace(e);
    }
  }

  @Override
  public void suspend() throws MException {
    // Marks the consumer as suspended so the next activate requeues instead of creating a
    // consumer; the existing consumer stays open.
    active = true;
    session.enqueue(jmsSubscriber);
  }

}
