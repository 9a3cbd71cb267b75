package com.tibco.sdk.rpc.delivery;

import com.tibco.sdk.MException;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.events.rv.MRvEndpointSpec;
import com.tibco.sdk.events.rv.RvExplicitConfirmSubscriber;
import com.tibco.sdk.tools.StatsTracker;
import com.tibco.tibrv.TibrvMsg;

/**
 * Subscriber recording processing time statistics
 */

class TimedRvSubscriber
    extends RvExplicitConfirmSubscriber {

  /**
   * The false flag is passed through to RvExplicitConfirmSubscriber unchanged.
   */
  public TimedRvSubscriber(MSubscriberEventSource parent, MRvSession tibSession, MRvEndpointSpec spec) {
    super(parent, tibSession, spec, false);
  }


  /**
   * Gets the performance related information and invokes processMessage on the superclass to process the TibrvMsg.
   *
   * @param listener The listener
   * @param msg The TibrvMsg item
   */
  @Override
  protected void processMessage(Object listener, TibrvMsg msg) throws MException  {
    StatsTracker perfMon = registry.getPerfMon();
    double startTime;

    // Timing is taken only when the registry has a stats tracker. If super.processMessage throws,
    // markEnd is skipped.
    if (perfMon != null) {
      startTime = perfMon.markStart(perfId);
      super.processMessage(listener, msg);
      perfMon.markEnd(perfId, startTime);
    } else {
      super.processMessage(listener, msg);
    }
  }

}
