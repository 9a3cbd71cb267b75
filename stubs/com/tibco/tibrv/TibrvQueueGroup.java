// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.List;

/** Several queues dispatched together, in the order they were added. */
public class TibrvQueueGroup {
    private final List<TibrvQueue> queues = new ArrayList<>();
    private volatile boolean valid = true;
    private boolean signalled;

    public TibrvQueueGroup() throws TibrvException {
    }

    public synchronized void add(TibrvQueue queue) throws TibrvException {
        check();
        if (!queues.contains(queue)) {
            queues.add(queue);
            queue.groups.add(this);
            signal();
        }
    }

    public synchronized void remove(TibrvQueue queue) throws TibrvException {
        queues.remove(queue);
        queue.groups.remove(this);
    }

    synchronized void signal() {
        signalled = true;
        notifyAll();
    }

    public void dispatch() throws TibrvException, InterruptedException {
        while (!timedDispatch(-1)) {
            // woken without an event
        }
    }

    /** Dispatches one event of the group, waiting at most timeout seconds (negative: forever). */
    public boolean timedDispatch(double timeout) throws TibrvException, InterruptedException {
        long end = System.currentTimeMillis() + (long) (timeout * 1000);
        while (true) {
            check();
            List<TibrvQueue> snapshot;
            synchronized (this) {
                signalled = false;
                snapshot = new ArrayList<>(queues);
            }
            // Queues are polled in the order they were added, and each queue's priority is
            // ignored; the real library takes the next event from the highest-priority queue that
            // has one.
            for (TibrvQueue q : snapshot) {
                if (q.isValid() && q.poll()) {
                    return true;
                }
            }
            synchronized (this) {
                if (!signalled) {
                    long left = end - System.currentTimeMillis();
                    if (timeout >= 0 && left <= 0) {
                        return false;
                    }
                    wait(timeout < 0 ? 0 : left);
                }
            }
        }
    }

    private void check() throws TibrvException {
        if (!valid) {
            throw new TibrvException("queue group destroyed", TibrvException.INVALID_QUEUE);
        }
    }

    public boolean isValid() {
        return valid;
    }

    public synchronized void destroy() {
        valid = false;
        for (TibrvQueue q : new ArrayList<>(queues)) {
            queues.remove(q);
            q.groups.remove(this);
        }
        notifyAll();
    }
}
