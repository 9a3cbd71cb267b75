package com.tibco.sdk.rpc.delivery;

import com.tibco.sdk.MException;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.events.rv.MRvEndpointSpec;
import com.tibco.sdk.events.rv.RvSubscriber;
import com.tibco.sdk.tools.StatsTracker;
import com.tibco.tibrv.TibrvMsg;

class TimedRvDeliverySubscriber
    extends RvSubscriber {

  public TimedRvDeliverySubscriber(MSubscriberEventSource parent, MRvSession tibSession, MRvEndpointSpec spec) {
    super(parent, tibSession, spec);
  }

  /**
   * Gets the performance related information and invokes processMessage on the superclass to process the TibrvMsg.
   *
   * @param msg The TibrvMsg item
   */
  @Override
  protected void processMessage(Object listener, TibrvMsg msg)
      throws MException {

    // markEnd is called only when markStart was; startTime stays 0 otherwise.
    StatsTracker perfMon = registry.getPerfMon();
    double startTime = 0;
    
    if (perfMon != null) {
      startTime = perfMon.markStart(perfId);
    }

    // If this throws, markEnd is not reached and no timing is recorded.
    super.processMessage(listener, msg);

    if (perfMon != null) {
      perfMon.markEnd(perfId, startTime);
    }
  }
}
