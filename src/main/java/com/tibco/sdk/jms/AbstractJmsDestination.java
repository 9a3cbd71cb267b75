/*
 * Base for the sending side of a JMS endpoint. Subclasses supply the transport calls, and this
 * class holds the shared settings and converts between MTree and JMS messages. Outgoing trees go
 * through packMessage, which runs the registered transformations and then the shared static
 * marshaller. Replies come back through unpackMessage, which unpacks first and transforms
 * afterwards. Each send is counted through nextMessageId, which raises this destination's counter
 * and the registry's total. A performance-monitor id is taken at construction when the registry
 * has a monitor, and finalize releases it.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTransformationPlugin;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.tools.StatsTracker;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

abstract class AbstractJmsDestination {
  /**
   * TopicSender holds this around publishing, changing the destination and unsubscribing, so these
   * never overlap.
   */
  protected Object lock = new java.lang.Object();// mutex for sends
  protected MSession session;
  protected String label;
  protected int deliveryMode;
  protected MJmsEndpointSpec spec;
  protected static MJmsMarshaller marshaller = new MJmsMarshaller();
  protected MComponentRegistry registry;
  /**
   * Stays INVALID_ID when the registry had no performance monitor at construction.
   */
  protected int perfMonId = StatsTracker.INVALID_ID;
  private long messageCount;
  /**
   * Created lazily by addTransformation, so null means no transformation was added; it is passed
   * as is to runTransformations.
   */
  protected Vector transformations;
  private String endpointName;
  protected String correlationId;
  /**
   * Default JMS priority unless setPriority changes it.
   */
  protected int priority = 4;

  protected AbstractJmsDestination(MComponentRegistry registry, String wrapperName, MSession session,
      MJmsEndpointSpec spec, int deliveryMode) {
    this.session = session;
    this.deliveryMode = deliveryMode;
    this.spec = spec;
    this.endpointName = wrapperName;
    this.registry = registry;
    if (this.registry.getPerfMon() != null) {
      perfMonId = this.registry.getPerfMon().getId(wrapperName);
    }

  }

  public abstract Message requestMessage(Message request, long wait) throws MException;

  public abstract void sendMessage(Message message) throws MException;

  public abstract void publish(MTree tree) throws MException;

  public abstract void publishWithReplyTo(MTree tree, MSubscriber subscriber) throws MException;

  public abstract MTree requestTree(MTree tree, long timeout) throws MException;

  public abstract void setDisableMessageId(boolean autoConfirm);

  public abstract void setDestinationName(String subjectName) throws MException;

  abstract String getDestinationName();

  public void setLabel(String label) {
    this.label = label;
  }

  String getLabel() {
    return label;
  }

  /**
   * Returns null, without packing, when a transformation rejects the tree; callers treat null as
   * "send nothing".
   */
  protected final Message packMessage(MTree tree) throws MException, JMSException {
    if (!MTransformationPlugin.runTransformations(registry, endpointName, transformations, tree, true)) {
      return null;
    }
    return marshaller.pack(tree);
  }

  protected abstract void dispatch(Message message, long timeout) throws JMSException;

  public long getMessageCount() {
    return messageCount;
  }

  /**
   * Synchronized so concurrent sends never lose an increment; the pre-increment makes the first
   * send return 1.
   */
  protected synchronized long nextMessageId() {
    registry.incrementTotalMessageSent();
    return ++messageCount;
  }

  public void addTransformation(String xform) {
    if (transformations == null) {
      transformations = new Vector();
    }
    transformations.add(xform);
  }

  protected MTree unpackMessage(Message message) throws MException {
    // The cast means only TextMessage replies can be unpacked; any other message type raises
    // ClassCastException.
    MTree result = marshaller.unpack((TextMessage) message);
    if (!MTransformationPlugin.runTransformations(registry, endpointName, transformations, result, false)) {
      return null;
    }
    return result;
  }

  @Override
  public void finalize() throws Throwable {
    super.finalize();
    if (registry != null) {
      StatsTracker perfMonitor = registry.getPerfMon();
      if (perfMonitor != null) {
        perfMonitor.removeById(perfMonId);
      }
    }
  }

  public void setCorrelationId(String correlId) {
    this.correlationId = correlId;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public void applyCorrelationId(Message msg) throws JMSException {
    msg.setJMSCorrelationID(correlationId);
  }

  public abstract void unsubscribe(String subjectName) throws MException;
}
