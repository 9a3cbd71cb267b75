package com.tibco.pof.util;

import com.tibco.pof.log.Logger;

/**
 * Daemon thread that sleeps for an interval and then calls the callback, once or repeatedly. The
 * constructor makes it a daemon, so it never keeps the JVM alive, and start() runs once only, so
 * one instance can't be restarted after stopTimer.
 */
public class POFTimer extends Thread {
  public static final int OCCURS_ONCE = 0;
  public static final int OCCURS_REPEATING = 1;
  
  private long mIntervalMilliseconds = 60000; // Default to 1 minute
  private POFTimerCallback mTimerCallback = null;
  private int mTimerType = OCCURS_REPEATING;
  private Object mContextObject = null;
  private boolean mTimerAlive = false;
  private String mTimerName = "";
  private long mLastFire = -1;

  public static final String TIMER_CATEGORY = "POFTimer";
  
  public POFTimer() {
	  super();
	  setDaemon(true);
  }
  
  public String getTimerName() {
	  return mTimerName;
  }
  
  public boolean isRunning() {
	  return mTimerAlive;
  }
  
  @Override
  public void run() {
    try {
      mLastFire = System.currentTimeMillis();
      do {
    	  // Sleep the time specified remaining
          long sleepTimeRemaining = (mIntervalMilliseconds - System.currentTimeMillis() + mLastFire);
          if (sleepTimeRemaining < 0)
          	sleepTimeRemaining = 0;
          long timeSlept = 0;
        do {
          // Sleep the difference between the current length of time slept and the amount of time remaining
          if (sleepTimeRemaining - timeSlept > 0 && mTimerAlive) { // Keep track of total time slept because other I/O may cause sleep to exit early
            long timeToSleep = (sleepTimeRemaining - timeSlept);
          	long timeMillis = System.currentTimeMillis();
          	try {
          		sleep(timeToSleep);
          	} catch (InterruptedException e) {
          		// An interrupt while the timer is still live is ignored and the sleep goes on. An
          		// interrupt after stopTimer leaves the loop.
          		if (!mTimerAlive)
          			break;
          	}
            timeSlept += System.currentTimeMillis() - timeMillis;
          }
        } while (sleepTimeRemaining - timeSlept > 0 && mTimerAlive);
        // Checked again after sleeping, because stopTimer may have run during the sleep. Without
        // it, a stopped timer would fire one last time.
        if (mTimerAlive) {
        	mLastFire = System.currentTimeMillis();
        	mTimerCallback.onTimer(mContextObject);
        }
      } while ((mTimerType == OCCURS_REPEATING) && mTimerAlive);
    } catch (Exception e) {
        // catch all exceptions so we exit cleanly
        Logger.getLogger().debug("errorRole", TIMER_CATEGORY,
                "Got following debug, will exit:" //#LOC
                + Logger.getExceptionStackTrace(e), null);
        // Any exception from the callback ends the thread. A repeating timer does not survive a
        // failing callback.
        mTimerAlive = false; // unset the flag so callers can tell whether we are live
    }
  }
  
  public void setContext(Object pContextObject) {
    mContextObject = pContextObject;
  }
  
  public void stopTimer() {
  	mTimerAlive = false;
  	// The interrupt wakes the thread from sleep so it ends now instead of after the rest of the
  	// interval.
  	interrupt();
  }
  
  /**
   * The callback must be non-null before the first fire. mTimerAlive is set before start() so the
   * run loop sees a live timer. pTimerType is OCCURS_ONCE or OCCURS_REPEATING; any other value
   * acts as once.
   */
  public void startTimer(String pTimerName, long pIntervalMilliseconds, POFTimerCallback pTimerCallback, int pTimerType) {
  	mTimerName = pTimerName;
    mIntervalMilliseconds = pIntervalMilliseconds;
    mTimerCallback = pTimerCallback;
    mTimerType = pTimerType;
    mTimerAlive = true;
    if (Logger.getLogger().isRoleActive("debugRole")) {
        Logger.getLogger().debug("debugRole", TIMER_CATEGORY,
                "" + mTimerName + " started", null); //#LOC
    }
    start();
  }
}
