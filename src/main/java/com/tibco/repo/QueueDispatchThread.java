/*
 * Daemon thread that dispatches a bus queue in one-second slices, so the terminated flag is
 * checked at least once per second. Any TibrvException, such as one from a destroyed queue, ends
 * the loop for good.
 */
package com.tibco.repo;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueue;

/**
 * Dispatches a bus queue until terminated or the queue is destroyed.
 */
public class QueueDispatchThread extends Thread {
    private final TibrvQueue queue;
    /**
     * Volatile, so a terminate call from another thread is seen by the running loop.
     */
    private volatile boolean terminated = false;

    public QueueDispatchThread(TibrvQueue queue) {
        this.queue = queue;
        setDaemon(true);
    }

    public void run() {
        while (!terminated) {
            try {
                queue.timedDispatch(1.0);
            } catch (InterruptedException e) {
                // terminate() is followed by interrupt()
            } catch (TibrvException e) {
                break;
            }
        }
    }

    public void terminate() {
        terminated = true;
    }
}
