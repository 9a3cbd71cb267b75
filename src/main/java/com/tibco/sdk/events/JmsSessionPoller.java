package com.tibco.sdk.events;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.jms.MJmsSession;
import com.tibco.sdk.tools.MTrace;

/**
 * Worker that polls a single session for its next event.
 */
class JmsSessionPoller extends EventWorker {
    public MSession session;
	protected boolean jms = false;

    public JmsSessionPoller(MApp baseClass, MSession session) {
        super(baseClass);
        this.session = session;
		if (this.session instanceof MJmsSession)
			jms = true;
    }

    public void doStep()
        throws MException {
        /*
         * 
         * If there are no pending JMS event to await on at this momentm, we sleep this thread so
         * that it doesn't suck up unnessary CPU.  Exception is also caught.
         * 
         */
		if (jms) {
			// When nothing is pending the thread sleeps 100 ms, so an idle JMS session does not
			// spin.
			if (((MJmsSession) session).pendingCount() == 0) {
				try {
                    Thread.currentThread();
                    Thread.sleep(100L);
                } catch (Exception e) {
                    MTrace.getDefaultTrace().sdkMsgTrace("Occurred in " + this.getClass());
                    MTrace.getDefaultTrace().stackTrace(e);
                }
			}
			// we want to process the pending event immediately with no waiting
			if (!session.nextEvent(0L)) {
				// if not processed, we wait up to 50 ms to see if a new event
				// is processed (0 treated immediate) and then go around again.
				session.nextEvent(50L);
			}
		} else {
			// Sessions that are not JMS block for up to 100 ms per step.
			session.nextEvent(100L);
		}
    }
}
