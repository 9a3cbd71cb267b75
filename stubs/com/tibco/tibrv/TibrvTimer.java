// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Repeating timer: every interval (seconds) a firing is put on the queue. */
public class TibrvTimer {
    static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "bus-clock");
        t.setDaemon(true);
        return t;
    });

    private final TibrvQueue queue;
    private final TibrvTimerCallback callback;
    private volatile boolean valid = true;
    private final ScheduledFuture<?> task;

    /**
     * The closure is dropped in this stub, while the library keeps it and returns it from
     * getClosure.
     */
    public TibrvTimer(TibrvQueue queue, TibrvTimerCallback callback, double interval, Object closure)
            throws TibrvException {
        if (queue == null || !queue.isValid() || callback == null || interval <= 0) {
            throw new TibrvException("invalid timer arguments", TibrvException.INVALID_ARG);
        }
        this.queue = queue;
        this.callback = callback;
        long ms = Math.max(1, (long) (interval * 1000));
        this.task = CLOCK.scheduleAtFixedRate(() -> queue.post(() -> {
            if (valid) {
                callback.onTimer(this);
            }
        }), ms, ms, TimeUnit.MILLISECONDS);
    }

    public boolean isValid() {
        return valid;
    }

    public void destroy() {
        valid = false;
        task.cancel(false);
    }
}
