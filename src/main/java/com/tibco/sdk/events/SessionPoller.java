package com.tibco.sdk.events;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;

/**
 * Worker that repeatedly asks the application for its next event.
 */
class SessionPoller extends EventWorker {
    public SessionPoller(MApp baseClass) {
        super(baseClass);
    }

    public void doStep()
        throws MException {
        // Waits up to 100 ms per step, so a stop request is seen within about that time.
        app.nextEvent(100L);
    }
}
