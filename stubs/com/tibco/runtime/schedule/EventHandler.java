/*
 * Stand-in (stubs/) for the maker's scheduling library: something a Scheduler fires.
 */
package com.tibco.runtime.schedule;

public interface EventHandler {

    /**
     * The next fire time (epoch milliseconds) after the given current time, or 0 (or less) when it
     * does not fire again.
     */
    long getNextTime(long currentMillis);

    /** Runs the event; called on the scheduler's thread. */
    void onFire(Scheduler source);
}
