/*
 * Drives a subclass's doStep in a loop and ties that loop to the shared MApp. initImpl runs when
 * no reference is held yet, and disposeImpl runs once this worker's release leaves the count at
 * zero.
 */
package com.tibco.sdk.events;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.tools.MTrace;

/**
 * Calls doStep repeatedly while running is set. The application is
 * initialized on construction when its reference count is zero, and disposed
 * after the loop when the count has dropped back to zero.
 */
abstract class EventWorker implements Runnable {
    public abstract void doStep() throws MException;

    EventWorker(MApp app) {
        this.app = app;
        if (this.app.getRefCount() == 0) {
            try {
                this.app.initImpl();
            }
            catch (MException ex) {
                MTrace.getDefaultTrace().sdkMsgTrace("Occurred in " + getClass());
                MTrace.getDefaultTrace().stackTrace(ex);
            }
        }
    }

    public MApp app;
    public boolean running = true;

    public void run() {
        try {
            for (;;) {
                // Checked before each step, so clearing running takes effect only after the
                // current doStep returns.
                if (running == false) {
                    break;
                }
                doStep();
            }
        }
        catch (MNestedException ex) {
            MTrace.getDefaultTrace().sdkMsgTrace("Occurred in " + getClass());
            MTrace.getDefaultTrace().stackTrace(ex.getNestedException());
        } catch (Exception ex) {
            MTrace.getDefaultTrace().sdkMsgTrace("Occurred in " + getClass());
            MTrace.getDefaultTrace().stackTrace(ex);
        }

        // Runs after a normal stop or a caught exception; release precedes the count check so the
        // worker that drops the count to zero disposes.
        app.release();
        if (app.getRefCount() == 0) {
            try {
                app.disposeImpl();
            }
            catch (MException ex) {
                MTrace.getDefaultTrace().sdkMsgTrace("Occurred in " + getClass());
                MTrace.getDefaultTrace().stackTrace(ex);
            }
        }
    }
}
