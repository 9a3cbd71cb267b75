package com.tibco.sdk.events;

import java.util.Vector;

/**
 * Delivers queued events to a listener on a separate thread.
 */
class AsyncEventDispatcher implements Runnable {
    MEventListener listener;
    Vector pendingEvents = new Vector();
    boolean dispatching = false;
    Object queueLock = new Object();
    
    public AsyncEventDispatcher(MEventListener listener) {
        this.listener = listener;
    }
    
    public void enqueue(MEvent event) {
        // check to see if already dispatching
        synchronized(queueLock) { // only one dispatching thread at a time
            synchronized(pendingEvents) {
                pendingEvents.addElement(event);
            }
            
            if (! dispatching) {
                dispatching = true;
                Thread t = new Thread(this);
                t.start();
            }
        }
    }
    
    public void run() {
        MEvent event = null;
        boolean ready;
        
        do {
            synchronized(pendingEvents) {
                ready = pendingEvents.size() > 0;
                if (ready)
                    event = (MEvent) pendingEvents.remove(0);
            }
            
            if (ready)
                listener.onEvent(event);
        } while (ready);
        
        // An event may be enqueued between the empty check and clearing dispatching; recheck
        // under queueLock and hand any such event to a new dispatching thread.
        synchronized(queueLock) {
            if (pendingEvents.size() > 0)
                new Thread(this).start();
            else
                dispatching = false;
        }
    }
}
