/*
 * Runs on its own thread and dispatches the session's Rendezvous queue over and over. It stops
 * when stop() is called, when the session has no queue, or when dispatch throws an interrupt or
 * Rendezvous exception, which ends the run without a report.
 */
package com.tibco.sdk.events;

import com.tibco.tibrv.TibrvException;

/**
 * Dispatches the Rendezvous queue of a session until stopped or the queue goes away.
 */
class RvQueueDispatcher implements Runnable {
    MRvSession session;
    int queueId;
    boolean stopped = false;
    
    public RvQueueDispatcher(MRvSession session, int queueId) {
        this.session = session;
        this.queueId = queueId;
    }
    
    public void run() {
        try {
            while (! stopped) {
                // The queue is read again on every pass, so once the session drops its queue the
                // loop ends.
                if (session.getTibrvQueue() == null) break;
                session.getTibrvQueue().dispatch();
            }
        } catch (InterruptedException e) {
        } catch (TibrvException e) {
        }
    }
    
    public void stop() {
        stopped = true;
    }
}
