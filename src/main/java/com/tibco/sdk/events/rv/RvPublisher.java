package com.tibco.sdk.events.rv;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.events.MessageHandlerBase;

import javax.jms.Message;

/**
 * Message handler that forwards publish, request and reply calls to an RV sender chosen by the
 * endpoint's delivery mode.
 */
public class RvPublisher extends MessageHandlerBase
{

  private RvSender delegate;
  private MRvEndpointSpec endpointSpec;

  public RvPublisher(MComponentRegistry registry, String componentName, MSession session, MEndpointSpec config)
    throws MException
  {

    // A null or blank destination is rejected before any sender is built.
    if (config.destinationName == null || config.destinationName.trim().length() == 0)
    {
      throw new MInvalidInputException(
        "AESDKJ-0409",
        "MPublisher destination");
    }

    // The session must be set before initialize, because the sender constructors receive it from
    // this field.
    this.session = session;
    // The cast means the config must be an MRvEndpointSpec, or a ClassCastException is thrown.
    initialize(registry, componentName, (MRvEndpointSpec) config);
  }

  /**
   * Publishes the specified MTree object.
   * @param message MTree the MTree object to be published.
   */
  @Override
  public void publishTree(MTree message)
    throws MException
  {
    delegate.publish(message);
  }

  /**
   * Sends an object derived from the MTree base class in response to a receiveTree() request.
   * @param async MTree the MTree object to return as the reply.
   * @param originalRequest MSubscriber
   */
  @Override
  public void deliverTree(MTree async, MSubscriber originalRequest)
    throws MException
  {
    delegate.sendToSubscriber(async, originalRequest);

  }

  /**
   * Sends an object derived from the MTree base class to a specified destination and waits for a reply.
   * @param message MTree the MTree object to be published
   * @param timeout long
   * @return MTree an MTree value
   */
  @Override
  public MTree receiveTree(MTree message, long timeout)
    throws MException
  {
    return delegate.request(message, timeout);
  }

  @Override
  public void publishMessage(Message message) throws MException {
  }

  @Override
  public Message receiveMessage(Message msg, long timeout) throws MException {
    return null;
  }


  /**
   * Only delivery mode 2 has a CM publisher to pass the timeout to; in other modes the call does
   * nothing.
   */
  public void setTimeout(long timeout)
    throws MException
  {

    if (endpointSpec.deliveryMode == 2)
    {
      ((CmPublisher)delegate).setTimeout(timeout);
    }

  }

  /**
   * Returns the sequence number of the last certified publish, or 0 when the delivery mode is not
   * 2.
   */
  public long getLastSequence()
    throws MException
  {

    if (endpointSpec.deliveryMode == 2)
    {
      return ((CmPublisher)delegate).getLastSequence();
    } else
    {
      return 0;
    }

  }

  /**
   * The listener string may hold several names separated by commas; this does nothing unless the
   * delivery mode is 2.
   */
  public void addListener(String listener)
    throws MException
  {

    if (endpointSpec.deliveryMode == 2)
    {
      ((CmPublisher)delegate).addListener(listener);
    }

  }

  /**
   * In delivery mode 2 the given name is removed as a CM listener, and the subject is left
   * unchanged; in other modes nothing happens.
   */
  @Override
  public void unregisterListener(String listener)
    throws MException
  {

    if (endpointSpec.deliveryMode == 2)
    {
      ((CmPublisher)delegate).removeListener(listener);
    }

  }

  public int getPendingCount()
  {
    return 0;
  }

  /**
   * Returns the message subject or ID on the publisher or client connection.
   * @return String
   */
  @Override
  public String getSubjectName()
  {
    return endpointSpec.destinationName;
  }

  @Override
  public void setSubjectName(String subjectName) throws MException {
    // This writes to the shared endpoint spec, so the sender sees the new subject on its next
    // send.
    this.endpointSpec.destinationName = subjectName;
  }

  /**
   * Sets the reply subject used by the underlying sender.
   * @param endpointName String
   */
  @Override
  public void setEndpointName(String endpointName) {

    delegate.setReplySubject(endpointName);
  }


  /**
   * Returns the reply subject used by the underlying sender.
   * @return String
   */
  @Override
  public String getEndpointName() {
    return delegate.getReplySubject();
  }


  /**
   * Returns the delivery mode of the endpoint spec, as the code stands.
   */
  @Override
  public int getMessageFormat() {
    return endpointSpec.deliveryMode;
  }

  /**
   * Maps to the sender's GUID flag.
   */
  public void setBlocking(boolean flag) {
    delegate.setGuidEnabled(flag);
  }

  public boolean isBlocking() {
    return delegate.isGuidEnabled();
  }

  /**
   * Maps to the sender's marshalled flag; isConfirmable reads back the same flag.
   */
  @Override
  public void setValidating(boolean flag) {
    delegate.setMarshalled(flag);
  }

  @Override
  public boolean isConfirmable() {
    return delegate.isMarshalled();
  }

  /*
   *	Private methods
   */
  private void initialize(MComponentRegistry registry, String componentName, MRvEndpointSpec config)
    throws MException
  {
    // Mode 1 builds a plain RV sender and mode 2 a certified publisher; mode 3 and any other mode
    // throw, leaving the publisher unusable.
    switch (config.deliveryMode)
    {
      case 1:
        {
          delegate = new RvSender(registry, componentName, session, config);
          break;
        }
      case 2:			// Certified messaging
        {
          delegate = new CmPublisher(registry, componentName, session, config);
          break;
        }
      case 3:
        {
          throw new MInvalidInputException(
            "AESDKJ-0425",
            "3(RVCMQ) (MPublisher protocol)");
        }
      default:
        {
          throw new MInvalidInputException(
            "AESDKJ-0431",
            Integer.toString(config.deliveryMode),
            "MPublisher");
        }
    }
    // The spec is saved only after a delegate has been built, so the mode checks in other methods
    // are never reached with a null delegate.
    endpointSpec = config;
  }

  /**
   * Returns the delegate's sent-message count.
   */
  @Override
  public long getMessageCount() {
    return delegate.getMessageCount();
  }

  @Override
  public MEndpointSpec getEndpointSpec() {
    return this.endpointSpec;
  }

  @Override
  public void addTransformation(String name) {
    delegate.addPluginName(name);
  }
}
