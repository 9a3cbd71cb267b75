/*
 * Public publisher endpoint that forwards every call to a destination delegate built at
 * construction. The constructor requires a session and either a destination object or a non-blank
 * destination name. It then picks the delegate from the session's connection-factory type:
 * TopicSender for type 2, JmsQueueEndpoint otherwise. Tree publishing, reply-to delivery,
 * request/reply, raw message sends, transformations, correlation id, priority and labels all pass
 * straight through. Apart from the spec, this class keeps no sending state of its own.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MessageHandlerBase;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriber;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Topic;

public class JmsPublisher extends MessageHandlerBase {

  private AbstractJmsDestination delegate;
  private MJmsEndpointSpec spec;

  public JmsPublisher(MComponentRegistry registry, String endpointName, MSession session, MJmsEndpointSpec spec,
      Object destination) throws MException {
    // A destination object alone is enough; a name such as "  " counts as missing because it is
    // trimmed first.
    if ((destination == null) && ((spec.destinationName == null) || (spec.destinationName.trim().length() == 0))) {
      throw new MInvalidInputException("AESDKJ-0409", "MPublisher destination");
    }
    if (session == null) {
      throw new MInvalidInputException("AESDKJ-0409", "MSession name");
    }
    // Set before createDelegate, which reads the connection-factory type from this field.
    this.session = session;
    createDelegate(registry, endpointName, spec, destination);
  }

  @Override
  public void publishTree(MTree tree) throws MException {
    delegate.publish(tree);
  }

  @Override
  public void deliverTree(MTree tree, MSubscriber subscriber) throws MException {
    delegate.publishWithReplyTo(tree, subscriber);
  }

  @Override
  public MTree receiveTree(MTree tree, long timeout) throws MException {
    return delegate.requestTree(tree, timeout);
  }

  @Override
  public MEndpointSpec getEndpointSpec() {
    return spec;
  }

  @Override
  public String getSubjectName() {
    // The name is filled in lazily from the delegate when none was configured, as when the
    // publisher was built from a destination object. Storing it in the spec lets later calls skip
    // the delegate.
    if (spec.destinationName == null) {
      spec.destinationName = delegate.getDestinationName();
    }
    return spec.destinationName;
  }

  @Override
  public void setSubjectName(String subjectName) throws MException {
    delegate.setDestinationName(subjectName);
  }

  @Override
  public void setEndpointName(String endpointName) {
    delegate.setLabel(endpointName);
  }

  @Override
  public String getEndpointName() {
    return delegate.getLabel();
  }

  @Override
  public int getMessageFormat() {
    // Returns the configured mode, which for 22 differs from the mode handed to the delegate.
    return spec.deliveryMode;
  }

  @Override
  public long getMessageCount() {
    return delegate.getMessageCount();
  }

  public int getType() {
    return 1;
  }

  @Override
  public void setCorrelationId(String correlationId) {
    delegate.setCorrelationId(correlationId);
  }

  @Override
  public void setDisableMessageId(boolean disable) {
    delegate.setDisableMessageId(disable);
  }

  @Override
  public void setPriority(int priority) {
    delegate.setPriority(priority);
  }

  @Override
  public void unregisterListener(String destination) throws MException {
    delegate.unsubscribe(destination);
  }

  @Override
  public void addTransformation(String xform) {
    delegate.addTransformation(xform);
  }

  @Override
  public void publishMessage(Message jmsMsg) throws MException {
    delegate.sendMessage(jmsMsg);
  }

  @Override
  public Message receiveMessage(Message request, long timeout) throws MException {
    return delegate.requestMessage(request, timeout);
  }

  private void createDelegate(MComponentRegistry registry, String endpointName, MJmsEndpointSpec spec, Object dest)
      throws MException {
    int itemType = ((MJmsSession) session).getConnFactoryType();

    int mode;
    // Modes 1 and 2 pass through unchanged, 22 is replaced by the value from getReceiveEventId,
    // and any other value is rejected before a delegate exists.
    switch (spec.deliveryMode) {
    case 2:
      mode = 2;
      break;
    case 1:
      mode = 1;
      break;
    case 22:
      mode = JmsEnvironmentHelper.getReceiveEventId();
      break;
    default:
      throw new MInvalidInputException("AESDKJ-0431", Integer.toString(spec.deliveryMode), "MPublisher");
    }
    // dest may be null, and TopicSender then resolves the topic from spec.destinationName; a dest
    // of the wrong kind fails the cast.
    if (itemType == 2) {
      delegate = new TopicSender(registry, endpointName, session, spec, mode, (Topic) dest);
    }else {
      delegate = new JmsQueueEndpoint(registry, endpointName, session, spec, mode, (Queue) dest);
    }
    this.spec = spec;
  }
}
