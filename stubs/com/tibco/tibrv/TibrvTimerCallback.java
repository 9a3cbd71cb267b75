// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/** Receives the firings of a timer, in the thread dispatching its queue. */
public interface TibrvTimerCallback {
    void onTimer(TibrvTimer timer);
}
