/*
 * Topic version of the destination base. It keeps one topic session and one publisher for ordinary
 * sends and builds a short-lived session for each request/reply. initPublisher, run by the
 * constructor, resolves the topic from the given object, a JNDI entry or a new topic by name, then
 * creates the publisher with the delivery mode. Every outgoing message, packed from a tree or
 * passed in raw, goes through dispatch. dispatch stamps the correlation id, records performance
 * data, publishes under the shared lock and counts the send. requestTree and requestMessage wait
 * on a temporary topic set as the reply-to and tear it down afterwards.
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
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.NamingException;

class TopicSender extends AbstractJmsDestination {
  protected TopicPublisher publisher;
  protected TopicSession topicSession;
  protected Topic topic;

  public TopicSender(MComponentRegistry registry, String wrapperName, MSession session, MJmsEndpointSpec spec,
      int deliveryMode, Topic topic) throws MException {
    super(registry, wrapperName, session, spec, deliveryMode);
    this.topic = topic;
    initPublisher();
  }

  @Override
  public void setDisableMessageId(boolean autoConfirm) {
    try {
      // Failures are traced rather than thrown because the abstract signature declares no
      // exception; the setting then stays as it was.
      publisher.setDisableMessageID(autoConfirm);
    } catch (JMSException e) {
      MTrace.getDefaultTrace().stackTrace(e);
    }
  }

  @Override
  String getDestinationName() {
    try {
      // Returns null when the provider cannot report the name; JmsPublisher.getSubjectName then
      // stores that null in the spec.
      return topic.getTopicName();
    } catch (JMSException e) {
      MTrace.getDefaultTrace().stackTrace(e);
      return null;
    }
  }

  public final void initPublisher() throws MException {
    try {
      topicSession = ((MJmsSession) session).createTopicSession(Session.AUTO_ACKNOWLEDGE);
      // A topic given to the constructor wins over spec.destinationName. The name is looked up in
      // JNDI first and created directly only when JNDI has nothing.
      if (topic == null) {
        Object dest = ((MJmsSession) session).lookupJndi(spec.destinationName);
        if (dest != null) {
          topic = (Topic) dest;
        }else {
          topic = topicSession.createTopic(spec.destinationName);
        }
      }

      this.publisher = JmsEnvironmentHelper.createPublisher(topicSession, topic);
      this.publisher.setDeliveryMode(deliveryMode);
    } catch (JMSException be) {
      throw new MNestedException("AESDKJ-0518", be);
    } catch (NamingException e) {
      throw new MNestedException("AESDKJ-0518", e);
    }
  }

  @Override
  public void finalize() throws Throwable {
    // Releases the publisher and session before the base class frees the performance-monitor id.
    publisher.close();
    publisher = null;
    topicSession.close();
    topicSession = null;
    super.finalize();
  }

  @Override
  public void publish(MTree tree) throws MException {
    try {
      Message message = packMessage(tree);
      // null means a transformation rejected the tree, so nothing is sent and nothing is counted.
      if (message == null) {
        return;
      }
      dispatch(message, spec.timeout);
    } catch (JMSException e) {
      throw new MNestedException("AESDKJ-0518", e);
    }
  }

  @Override
  public void publishWithReplyTo(MTree tree, MSubscriber sub) throws MException {
    try {
      Message message = packMessage(tree);
      if (message == null) {
        return;
      }
      // The subscriber's consumer object must be a JMS Destination; replies go there, and the
      // subscriber's own timeout is used for the send.
      message.setJMSReplyTo((Destination) sub.getConsumerObject());
      dispatch(message, sub.getTimeout());
    } catch (JMSException e) {
      throw new MNestedException("AESDKJ-0518", e);
    }
  }

  @Override
  public MTree requestTree(MTree tree, long wait) throws MException {
    TemporaryTopic replyTo = null;
    TopicSubscriber consumer = null;
    TopicSession localSession = null;
    try {
      // Each request gets its own session, temporary topic and subscriber, and the finally block
      // releases them even when the wait times out.
      localSession = ((MJmsSession) session).createTopicSession(Session.AUTO_ACKNOWLEDGE);
      Message message = null;
      message = packMessage(tree);

      if (message == null) {
        return null;
      }

      replyTo = localSession.createTemporaryTopic();
      message.setJMSReplyTo(replyTo);

      // Created before dispatch so an immediate reply is not missed; the durable name is again
      // passed as the message selector.
      consumer = localSession.createSubscriber(replyTo, spec.getDurableName(), false);
      dispatch(message, wait);

      Message answer;
      // A wait of 0 or less blocks with no limit. A wait of 5000 gives up after 5000 ms and raises
      // MTimeoutException with "(5000)".
      if (wait <= 0) {
        answer = consumer.receive();
      } else {
        answer = consumer.receive(wait);
      }

      if (answer == null) {
        throw new MTimeoutException("AESDKJ-0454", '(' + Long.toString(wait) + ')');
      }
      // The reply goes through unpackMessage, so it must be a TextMessage, and a transformation
      // may reject it, which returns null.
      return unpackMessage(answer);
    } catch (JMSException e) {
      throw new MNestedException("AESDKJ-0518", e);
    } catch (NamingException e) {
      throw new MNestedException("AESDKJ-0518", e);
    } finally {
      // Cleanup runs in reverse order of creation. A JMSException here is traced so it cannot
      // replace the request's own result or exception, but it skips the remaining closes.
      try {
        if (consumer != null) {
          consumer.close();
        }
        if (replyTo != null) {
          replyTo.delete();
        }
        if (localSession != null) {
          localSession.close();
        }
      } catch (JMSException e) {
        MTrace.getDefaultTrace().stackTrace(e);
      }
    }
  }

  @Override
  protected final void dispatch(Message message, long timeout) throws JMSException {
    // Set on every message, so the value from setCorrelationId, or null, replaces any id the
    // message already carried.
    applyCorrelationId(message);

    JmsEnvironmentHelper.recordMessagePerf(registry, perfMonId , message);

    // Only the publish itself is locked; setDestinationName and unsubscribe take the same lock, so
    // a send never uses a publisher that is being replaced.
    synchronized (lock) {
      JmsEnvironmentHelper.publishMessage(publisher, topic, message, deliveryMode, timeout, priority);
    }
    // Counted only after a successful publish; if publishMessage throws, the count is unchanged.
    nextMessageId();
  }

  @Override
  public void setDestinationName(String name) throws MException {
    synchronized (lock) {
      try {
        // Same lookup order as initPublisher: JNDI first, otherwise a topic created by name.
        Object dest = ((MJmsSession) session).lookupJndi(name);
        if (dest != null) {
          this.topic = (Topic) dest;
        }else {
          this.topic = topicSession.createTopic(name);
        }

        // When useTibjmsVendor is false, the publisher is rebuilt for the new topic. When true,
        // the existing publisher is kept and only the topic field changes, and dispatch passes
        // that field to publishMessage.
        if (!JmsEnvironmentHelper.useTibjmsVendor) {
          this.publisher.close();
          this.publisher = topicSession.createPublisher(this.topic);
        }
        this.publisher.setDeliveryMode(deliveryMode);
      } catch (JMSException e) {
        throw new MNestedException("AESDKJ-0518", e);
      } catch (NamingException e) {
        throw new MNestedException("AESDKJ-0518", e);
      }
      // The spec name is updated only after the switch succeeds.
      spec.destinationName = name;
    }
  }

  @Override
  public void unsubscribe(String name) throws MException {
    synchronized (lock) {
      try {
        topicSession.unsubscribe(name);
      } catch (JMSException e) {
        throw new MNestedException("AESDKJ-0518", e);
      }
    }
  }

  @Override
  public void sendMessage(Message message) throws MException {
    try {
      // A null message is ignored; raw messages skip packing and transformations and go straight
      // to dispatch with spec.timeout.
      if (message == null) {
        return;
      }
      dispatch(message, spec.timeout);
    } catch (JMSException e) {
      throw new MNestedException("AESDKJ-0518", e);
    }
  }

  @Override
  public Message requestMessage(Message request, long wait) throws MException {
    TemporaryTopic replyTo = null;
    TopicSubscriber consumer = null;
    TopicSession localSession = null;
    try {
      localSession = ((MJmsSession) session).createTopicSession(Session.AUTO_ACKNOWLEDGE);
      Message message = request;
      // A null request returns null; the finally block still closes the session created above.
      if (message == null) {
        return null;
      }

      replyTo = localSession.createTemporaryTopic();
      message.setJMSReplyTo(replyTo);

      consumer = localSession.createSubscriber(replyTo, spec.getDurableName(), false);
      dispatch(message, wait);

      Message answer;
      if (wait <= 0) {
        answer = consumer.receive();
      } else {
        answer = consumer.receive(wait);
      }

      if (answer == null) {
        throw new MTimeoutException("AESDKJ-0454", '(' + Long.toString(wait) + ')');
      }
      return answer;
    } catch (JMSException e) {
      throw new MNestedException("AESDKJ-0518", e);
    } catch (NamingException e) {
      throw new MNestedException("AESDKJ-0518", e);
    } finally {
      try {
        if (consumer != null) {
          consumer.close();
        }
        if (replyTo != null) {
          replyTo.delete();
        }
        if (localSession != null) {
          localSession.close();
        }
      } catch (JMSException e) {
        MTrace.getDefaultTrace().stackTrace(e);
      }
    }
  }
}
