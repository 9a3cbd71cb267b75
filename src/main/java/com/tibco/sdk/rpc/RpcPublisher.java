package com.tibco.sdk.rpc;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MEventListener;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MSession;

/**
 * Class providing an enhanced Publisher with rpc specific functions
 *
 * @see MRpcClient
 */
public class RpcPublisher {

//////////////
// variables
//////////////

  protected long               sentCount;
  protected long               messagesReceived;
  protected int                inboxCounter = 0;
  protected MSession           session;

  protected MEndpointSpec      endpointSpec;

  protected MComponentRegistry registry;
  protected String             subject;

  private MPublisher           publisher;

  /**
   * Creates new RpcPublisher
   * @param registry The registry instance
   * @param publishSubject The subject to publish on
   * @param ses The Tibrv publishing Session
   * @param spec The endpoint spec
   *
   */
  public RpcPublisher(MComponentRegistry registry, String publishSubject, MSession ses, MEndpointSpec spec)
    throws MException {
    // Stored before the publisher is built so that requestAsync can later clone endpointSpec and
    // reuse registry for reply subscribers.
    this.registry = registry;
    subject = publishSubject;
    this.session = ses;
    this.endpointSpec = spec;

    publisher = new MPublisher(registry, publishSubject, endpointSpec);

    // Called right after construction, so this object only ever calls send and request methods on
    // the underlying publisher.
    publisher.remove();
  }

  /**
   * Sends a message
   *
   * @exception MException
   */
  public void send(MTree msg)
    throws MException {

     publisher.send(msg);
  }

  /**
   * Sends a Request, blocks for a reply.
   *
   * @param msg The mesage to send
   * @param timeoutMillis The milliseconds to wait
   * @exception MException
   */
  public MTree request(
    MTree msg,
    long timeoutMillis)
    throws MException {

     // Blocks for at most timeoutMillis before returning or throwing.
     MTree reply = publisher.sendWithSyncReply(msg, timeoutMillis);

     // Counted only when sendWithSyncReply returns; a thrown MException skips the count.
     incrementReceived();
     return reply;
  }

  /**
   * Sends a message and register a reply listener
   *
   * @param client A reference to the SDKClient
   * @param msg The message to send
   * @param listener The SdkEventlistener instance handling the reply
   * @param timeoutMillis The milliseconds to wait
   * @exception MException
   */
  public void requestAsync(
    MRpcClient client,
    MTree msg,
    MEventListener listener,
    long timeoutMillis)
    throws MException {

    // The inbox name is "_Inbox." + counter + client name; with counter 3 and client "c1" it is
    // "_Inbox.3c1". The counter is updated under a lock, so concurrent callers get distinct
    // names.
    StringBuffer buf = new StringBuffer("_Inbox.");
    int inboxId;
    synchronized (this) {
      inboxId = ++inboxCounter;
    }
    buf.append(Integer.toString(inboxId));
    buf.append(client.getName());
    // The spec is cloned so that the changes below do not alter the publisher's own endpointSpec.
    MEndpointSpec subspec = (MEndpointSpec)endpointSpec.clone();
    // Delivery mode 1 makes DeliveryModeSubscriber choose TimedRvDeliverySubscriber.
    subspec.deliveryMode = 1;
    subspec.timeout = timeoutMillis;
    subspec.destinationName = null;

    // A new subscriber is created on every call, one per outstanding request.
    RpcSubscriber subscriber = new RpcSubscriber(registry, buf.toString() , subspec);
    subscriber.bindClient(client);
    subscriber.setTPEndpointName(client.getName());
    subscriber.addListener(listener);

    // Activated before sending so that a fast reply is not missed.
    subscriber.activate();
    // send message
    publisher.sendWithReply(msg, subscriber);
  }

  /**
   *  Preregister listener with the transport plugin, if any
   *
   *  @param name The listener name
   *  @exception MException
   */
  public void preRegisterListener(String name) throws MException {
    publisher.preRegisterListener(name);
  }

  /**
   *  Unregister listener with the transport plugin, if any
   *
   *  @param name The listener name
   *  @exception MException
   */
  public void unRegisterListener(String name) throws MException {
    publisher.unRegisterListener(name);
  }


  /**
   ** Return number of published messages
   */
  public long getNumMessagesPublished() {
    return publisher.getNumMessagesPublished();
  }

  ////////////////////////
  // internal functions //
  ////////////////////////

  /**
   * Increment the number of received messages
   */
  public void incrementReceived() {
    // Counts both locally and in the registry-wide total.
    messagesReceived++;
    registry.incrementTotalMessagesReceived();
  }

  /**
   * Add a plugin name to the publisher
   */
  public void addPluginName(String name) {
    publisher.addTPluginName(name);
  }
}
