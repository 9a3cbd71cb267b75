/*
 * Stand-in (stubs/) for the maker's scheduling library: computes when something fires next.
 */
package com.tibco.runtime.schedule;

public interface ScheduleProvider {

    /**
     * The next fire time (epoch milliseconds) after the given time, or 0 (or less) when it never
     * fires again.
     */
    long getNextTime(long fromMillis);
}
