package com.tibco.pof.authorization;

import com.tibco.runtime.schedule.EventHandler;

/**
 * Interface for initiating a periodic or expiry scheduler.
 */
public interface InitScheduler {
    /**
     * Initialize the schedule.
     */
    public void init() throws Exception;

    /**
     * Indicates whether this is a periodic schedule instead of
     * an expiry (absolute) schedule.
     */
    public boolean isPeriodic();

    /**
     * Return the EventHandler for this schedule.
     */
    public EventHandler getScheduleEventHandler();
}
