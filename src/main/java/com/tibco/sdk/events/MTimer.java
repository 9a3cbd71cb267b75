package com.tibco.sdk.events;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;

/**
 * An event source that generates asynchronous timed events.
 */

public class MTimer extends MEventSource {
    TimerTask timerTask;
    Thread timerThread;

    /**
     * A timer that generates events.
     * 
     * @param appInstance
     *            A reference to the MApp instance.
     * @param dbgname
     *            Name of this event source, used in logging.
     * @param timeout
     *            Time in ms before timer is set off.
     * @param recurring
     *            True if this event is reoccurring, false if one-shot.
     * @param aListener
     *            A listener to attach to this event source.
     * @param activate_now
     *            True to start immediately.
     * @throws MException
     *             On problems initializing this timer.
     */
    public MTimer(final MApp appInstance, final String dbgname, final int timeout, final boolean recurring,
            final MEventListener aListener, final boolean activate_now) throws MException {
        // super must come first, so the registry is null when appInstance is null.
        super((appInstance == null ? null : appInstance.getComponentRegistry()), dbgname);
        if (appInstance == null) {
            throw new MInvalidInputException("AESDKJ-0409", "MApp");
        }
        this.initTimer(timeout, recurring, aListener, activate_now);
    }

    public MTimer(final MComponentRegistry registry, final String name, final int timeout, final boolean recurring,
            final MEventListener aListener, final boolean activate_now) throws MException {
        // The conditional expression always yields registry unchanged.
        super(registry == null ? null : registry, name);
        if (registry == null) {
            // The message names MApp even though this check is on the registry.
            throw new MInvalidInputException("AESDKJ-0409", "MApp");
        }
        this.initTimer(timeout, recurring, aListener, activate_now);
    }

    private void initTimer(final int timeout, final boolean recurring, final MEventListener aListener,
            final boolean activate_now) throws MException {
        this.timerTask = new TimerTask(this, timeout, recurring);
        this.addListener(aListener);
        if (activate_now) {
            this.activate();
        }
    }

    /**
     * Returns the timeout interval used by this timer.
     */
    public int getInterval() {
        return this.timerTask.getInterval();
    }

    /**
     * Sets the interval to use.
     */
    public void setInterval(final int timeout) throws MException {
        // A running timer is stopped and then restarted with the new interval, keeping its repeat
        // setting. The new interval counts from the restart.
        boolean started = false;
        if (this.isActivated()) {
            started = true;
            this.deactivate();
        }
        this.timerTask = new TimerTask(this, timeout, this.timerTask.isRepeating());
        if (started) {
            this.activate();
        }
    }

    /**
     * Returns true if this timer set to repeat execution at interval.
     */
    public boolean isRepeating() {
        return this.timerTask.isRepeating();
    }

    /**
     * Start the timer.
     */
    public synchronized void activate() throws MException {
        // Stops any running thread first, so only one timer thread is live at a time.
        this.deactivate(); // kill any currently running timer
        this.timerThread = new Thread(this.timerTask);
        this.timerThread.start();
        super.activate();
    }

    public synchronized void deactivate() throws MException {
        if (!this.isActivated()) {
            return;
        }
        if (this.timerThread != null) {
            // Interrupting the sleep makes run() leave its loop without firing.
            this.timerThread.interrupt();
            this.timerThread = null;
        }
        super.deactivate();
    }

    /**
     * Called by the timer thread after a one-shot fires. Exceptions are swallowed because nothing
     * on that thread can handle them.
     */
    synchronized void clearTimerThread() {
        if (this.timerThread != Thread.currentThread()) {
            return;
        }
        this.timerThread = null;
        try {
            super.deactivate();
        } catch (final Exception ignore) {
        }
    }

    class TimerTask implements Runnable {
        MTimer owner;
        int interval;
        boolean repeating;
        MEvent timerEvent;

        /**
         * Simple timer task that fires once, or repeatedly at a set interval.
         * 
         * @param interval
         *            Interval in ms.
         * @param recurring
         *            True if recurring at interval, false for a single run.
         */
        public TimerTask(final MTimer owner, final int interval, final boolean recurring) {
            this.owner = owner;
            this.interval = interval;
            this.repeating = recurring;
            this.timerEvent = new MTimerEvent(this.owner);
        }

        public int getInterval() {
            return this.interval;
        }

        public boolean isRepeating() {
            return this.repeating;
        }

        public void run() {
            // Sleeps before every fire, so the first event comes one full interval after the
            // start.
            do {
                try {
                    Thread.sleep(this.interval);
                } catch (final InterruptedException ie) {
                    break; // timer has been interrupted so stop
                }
                this.owner.notify(this.timerEvent);
            } while (this.repeating == true);
            // A one-shot timer marks itself inactive. A repeating timer reaches this point only
            // after an interrupt, and deactivate handles that case.
            if ((this.repeating != true) && this.owner.isActivated()) {
                this.owner.clearTimerThread();
            }
        }
    }
}
