/*
 * Stand-in (stubs/) for the maker's scheduling library: fires registered event handlers at the times
 * they give.
 */
package com.tibco.runtime.schedule;

public interface Scheduler {

    void register(EventHandler handler);

    void unregister(EventHandler handler);

    /** Stops firing; handlers that are running finish. */
    void terminate();
}
