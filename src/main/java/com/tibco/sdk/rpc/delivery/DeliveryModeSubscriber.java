/*
 * Wraps an RV subscriber whose concrete type is chosen from the endpoint spec's delivery mode: the
 * base class is built first, then one of three timed subscribers is stored as the delegate.
 */
package com.tibco.sdk.rpc.delivery;

import com.tibco.sdk.MException;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.events.rv.MRvEndpointSpec;
import com.tibco.sdk.events.rv.RvDelegatingSubscriber;

/**
 * Subscriber selecting the underlying  Delivery Modes
 */

public class DeliveryModeSubscriber
    extends RvDelegatingSubscriber {

  public DeliveryModeSubscriber(MSubscriberEventSource parent, MSession session, MEndpointSpec spec) throws MException {
    super( (MRvSession) session, spec);

    // This runs after super so that this.spec is already set. The casts require an RV session and
    // an RV endpoint spec.
    selectSubscriber(parent, (MRvSession) session, (MRvEndpointSpec) spec);
  }


  private void selectSubscriber(MSubscriberEventSource parent, MRvSession session, MRvEndpointSpec spec) throws MException {
    // The mode is read from the spec the superclass stored. Mode 1 picks a plain RV subscriber, 2
    // an explicit-confirm one and 3 a certified-queue one; each times processing when a
    // performance monitor exists. Any other value assigns no delegate here.
    switch (this.spec.deliveryMode) {
      case 1:
        delegate = new TimedRvDeliverySubscriber(parent, session, spec);
        break;
      case 2:
        delegate = new TimedRvSubscriber(parent, session, spec);
        break;
      case 3:
        delegate = new TimedCmQueueSubscriber(parent, session, spec);
        break;
    }
  }
}
