package com.tibco.sdk.events;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.marshalling.MMarshaller;
import com.tibco.sdk.tools.MGUID;

/**
 * Represents several types of sender information.
 * This type is found within event structures for inbound messages.
 */

public abstract class MDataEvent
    extends MEvent
{
  protected MPublisher publisher;
  /**
   * Each event builds its own marshaller, created with the argument false.
   */
  protected MMarshaller marshaller = new MMarshaller(false);
  protected MSubscriberEventSource source;
  protected MTree data;

  /**
   * The constructor.
   */
  public MDataEvent(MSubscriberEventSource source,
                    MTree data,
                    MPublisher publisher) {
    super(source);
    this.data = data;
    this.publisher = publisher;
    // Stored here as well as in the superclass so subclasses keep the typed subscriber source.
    this.source = source;
  }

    /**
       Obtain an identifier for the destination that this
       event came in on.
     */
  public abstract String getDestinationName()
      throws MException;

    /**
       Confirms the message; implemented by subclasses.
     */
  public abstract void confirm()
      throws MException;

    /**
       Sends a reply to this event; implemented by subclasses.
     */
    public abstract void sendReply(MTree reply)
	throws MException;

    public MTree getData() {
	return(this.data);
    }

  /**
   * Gets the sequence number; 0 by default.
   */
  public long getSequenceNumber() {
    return 0;
  }

  /**
   * Gets the address of sender as a string.
   */
  public String getSender() {
    return null;
    }

  /**
   * Gets the message id, or null if not available.
   */
  public String getMessageId() {
      return(null);
  }

  /**
   * Gets the ID of the correlation object for this message.
   */
  public String getCorrelationId() {
      return(null);
  }

  public MGUID getGUID() {
      return(null);
  }

  /**
   * Gets the subject of the message, or null if not available.
   */
  public String getSubject() {
    return(null);
  }

  /**
   * Gets an MPublisher for sending a response to this message.
   */
    public MPublisher getReplySender() {
	return(publisher);
    }

  /**
   * Gets the destination name of the reply publisher associated
   * with this data event.
   */
    public String getReplyDestinationName()
    throws MException {
	return publisher.getDestinationName();
    }

    /**
       Gets the CM name of the sender, or null if not available.
    */
  public String getSenderCMName() {
      return(null);
  }

    /**
       For JMS, can be used to obtain the jms correlation id
       from the sender.
    */
  public String getJmsCorrelationId()
    throws MException {
      return(null);
  }

    /**
       For JMS, can be used to obtain the jms message id
       from the sender.
    */
  public String getJmsMessageId()
    throws MException {
      return(null);
  }

    /**
       Gets the JMS priority; 0 by default.
    */
    public int getJmsPriority()
	throws MException {
	return(0);
    }

}
