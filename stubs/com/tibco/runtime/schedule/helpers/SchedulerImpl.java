/*
 * Stand-in (stubs/) for the maker's scheduling library: one daemon thread per scheduler, named as
 * given, fires each registered handler at the time it gives, then asks it for its next time.
 */
package com.tibco.runtime.schedule.helpers;

import com.tibco.runtime.schedule.EventHandler;
import com.tibco.runtime.schedule.Scheduler;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SchedulerImpl implements Scheduler {

    private final ScheduledThreadPoolExecutor mExecutor;
    private final Map<EventHandler, ScheduledFuture<?>> mHandlers = new IdentityHashMap<>();

    public SchedulerImpl(String name) {
        mExecutor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        mExecutor.setRemoveOnCancelPolicy(true);
    }

    public synchronized void register(EventHandler handler) {
        if (!mHandlers.containsKey(handler)) {
            mHandlers.put(handler, null);
            schedule(handler, System.currentTimeMillis());
        }
    }

    /** Plans the next firing of a registered handler; a handler that gives no next time is dropped. */
    private synchronized void schedule(EventHandler handler, long now) {
        if (!mHandlers.containsKey(handler) || mExecutor.isShutdown()) {
            return;
        }
        long next = handler.getNextTime(now);
        if (next <= 0) {
            mHandlers.remove(handler);
            return;
        }
        mHandlers.put(handler, mExecutor.schedule(() -> fire(handler), Math.max(0, next - now),
                TimeUnit.MILLISECONDS));
    }

    private void fire(EventHandler handler) {
        synchronized (this) {
            if (!mHandlers.containsKey(handler)) {
                return;
            }
        }
        try {
            handler.onFire(this);
        } catch (RuntimeException e) {
            Thread t = Thread.currentThread();
            t.getUncaughtExceptionHandler().uncaughtException(t, e);
        }
        schedule(handler, System.currentTimeMillis());
    }

    public synchronized void unregister(EventHandler handler) {
        ScheduledFuture<?> f = mHandlers.remove(handler);
        if (f != null) {
            f.cancel(false);
        }
    }

    public synchronized void terminate() {
        for (ScheduledFuture<?> f : mHandlers.values()) {
            if (f != null) {
                f.cancel(false);
            }
        }
        mHandlers.clear();
        mExecutor.shutdown();
    }
}
