/*
 * Handles a single RPC reply: it passes the message to its listeners, counts the reply on the
 * bound client, and then deactivates and removes its own subscription.
 */
package com.tibco.sdk.rpc.delivery;

import com.tibco.sdk.MException;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.events.rv.MRvEndpointSpec;
import com.tibco.sdk.events.rv.RvSubscriber;
import com.tibco.sdk.rpc.MRpcClient;
import com.tibco.tibrv.TibrvMsg;

class RpcReplySubscriber
    extends RvSubscriber {

  /**
   * This is set through setClient and read for every reply, so it must be set before the first one
   * arrives.
   */
  protected MRpcClient client;

  public RpcReplySubscriber(MSubscriber parent, MRvSession tibSession, MRvEndpointSpec spec) {
    super(parent, tibSession, spec);
  }


  public void setClient(MRpcClient cl) {
    this.client = cl;
  }


  @Override
  public void processMessage(Object listener, TibrvMsg msg) throws MException {
    // The base class hands the message to the listeners first; only then is the reply counted and
    // the subscription torn down.
    super.processMessage(listener, msg);

    // Accept the reply
    client.incrementNumReplies();

    // Deactivate and remove
    // this subscriber, as we know we will only receive one reply!
    subscriber.deactivate();
    subscriber.remove();
    subscriber = null;

  }


 }
