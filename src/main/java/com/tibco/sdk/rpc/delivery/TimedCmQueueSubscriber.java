package com.tibco.sdk.rpc.delivery;

import com.tibco.sdk.MException;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.events.rv.CmQueueSubscriber;
import com.tibco.sdk.events.rv.MRvEndpointSpec;
import com.tibco.sdk.tools.StatsTracker;
import com.tibco.tibrv.TibrvMsg;

/**
 * Queue subscriber recording processing time statistics
 */

class TimedCmQueueSubscriber
    extends CmQueueSubscriber {

  /**
   * The false flag is passed through to CmQueueSubscriber unchanged.
   */
  public TimedCmQueueSubscriber(MSubscriberEventSource parent, MRvSession tibSession, MRvEndpointSpec spec) {
    super(parent, tibSession, spec, false);
  }

  /**
   * Gets the performance related information and invokes processMessage on the superclass to process the TibrvMsg.
   *
   * @param msg The TibrvMsg item
   */
  @Override
  protected void processMessage(Object listener, TibrvMsg msg) throws MException {
    StatsTracker perfMon = registry.getPerfMon();
    double startTime;

    // Same timing pattern as TimedRvSubscriber: markEnd is skipped if processing throws.
    if (perfMon != null) {
      startTime = perfMon.markStart(perfId);
      super.processMessage(listener, msg);
      perfMon.markEnd(perfId, startTime);
    } else {
      super.processMessage(listener, msg);
    }
  }
}
