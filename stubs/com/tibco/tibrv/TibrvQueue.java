// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Event queue: listener messages and timer firings wait here until a thread dispatches them. */
public class TibrvQueue {
    private static final Runnable WAKE = () -> { };

    private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
    final List<TibrvQueueGroup> groups = new CopyOnWriteArrayList<>();
    private volatile boolean valid = true;

    public TibrvQueue() throws TibrvException {
    }

    void post(Runnable event) {
        if (valid) {
            events.add(event);
            for (TibrvQueueGroup g : groups) {
                g.signal();
            }
        }
    }

    /** Dispatches one event, waiting for it as long as needed. */
    public void dispatch() throws TibrvException, InterruptedException {
        while (!timedDispatch(-1)) {
            // woken without an event
        }
    }

    /** Dispatches one event, waiting at most timeout seconds (negative: forever). */
    public boolean timedDispatch(double timeout) throws TibrvException, InterruptedException {
        check();
        Runnable r = timeout < 0 ? events.take()
                : events.poll((long) (timeout * 1000), TimeUnit.MILLISECONDS);
        check();
        if (r == null || r == WAKE) {
            return false;
        }
        r.run();
        return true;
    }

    /** Dispatches one event if one is waiting. */
    public boolean poll() throws TibrvException {
        check();
        Runnable r = events.poll();
        if (r == null || r == WAKE) {
            return false;
        }
        r.run();
        return true;
    }

    private void check() throws TibrvException {
        if (!valid) {
            throw new TibrvException("queue destroyed", TibrvException.INVALID_QUEUE);
        }
    }

    public int getCount() throws TibrvException {
        check();
        return events.size();
    }

    public int getPriority() throws TibrvException {
        // Always 1 in this stub, which keeps no priority; the library returns the queue's
        // priority, which is 1 unless it was changed.
        return 1;
    }

    public boolean isValid() {
        return valid;
    }

    public void destroy() {
        valid = false;
        events.clear();
        events.add(WAKE);
        for (TibrvQueueGroup g : groups) {
            try {
                g.remove(this);
            } catch (TibrvException e) {
                // removal from a group does not fail
            }
        }
    }
}
