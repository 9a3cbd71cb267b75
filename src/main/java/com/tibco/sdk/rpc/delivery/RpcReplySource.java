/*
 * Makes a reply subscriber the delegate of an RV delegating subscriber, so that a reply for an RPC
 * client can be received and counted.
 */
package com.tibco.sdk.rpc.delivery;

import com.tibco.sdk.MException;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.events.rv.MRvEndpointSpec;
import com.tibco.sdk.events.rv.RvDelegatingSubscriber;
import com.tibco.sdk.rpc.MRpcClient;
import com.tibco.sdk.rpc.RpcSubscriber;

/**
 * Reply Subscriber selecting the underlying Delivery Modes
 */

public class RpcReplySource
    extends RvDelegatingSubscriber {

  public RpcReplySource(RpcSubscriber parent, MSession session, MEndpointSpec spec) throws MException {
    super( (MRvSession) session, spec);

    createSubscriber(parent, (MRvSession) session, (MRvEndpointSpec) spec);
  }

  /**
   * Forwards the client to the delegate. Call this before a reply arrives, because the reply
   * handler counts the reply on that client.
   */
  public void setClient(MRpcClient client) {
    ( (RpcReplySubscriber) delegate).setClient(client);
  }


  /**
   * The parent given to the delegate is the RpcSubscriber passed to the constructor.
   */
  private void createSubscriber(MSubscriber parent, MRvSession session, MRvEndpointSpec spec) throws MException {
    delegate = new RpcReplySubscriber(parent, session, spec);
  }
}
