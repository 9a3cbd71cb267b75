package com.tibco.pof.util;

/**
 * Implementations run on the timer thread. An exception thrown here stops the timer.
 */
public interface POFTimerCallback {
  // called by the timer whenever the interval expires
  public void onTimer(Object pContextObject);
}
