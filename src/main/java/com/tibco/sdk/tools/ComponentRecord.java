package com.tibco.sdk.tools;

/**
 * Counters for one stats window. reset moves the old start time into previousStartTime and starts
 * a new window at the current time in milliseconds.
 */
public class ComponentRecord
   implements StatsSource
{
   public String label       = "";
   public int    index       = 0;

   public double startTime;
   public double previousStartTime;
   public double accumulatedTime;
   public double accumulatedWeight;
   public double lastValue;
   public int    callCount;
   public int    errorCount;
   public int    skipCount;
   public int    hitCount;
   public int    missCount;
   public int    retryCount;

   public boolean active;

   /**
    * label and index survive a reset, while every counter and the active flag are cleared.
    */
   public void reset()
   {
      previousStartTime  = startTime;
      startTime          = System.currentTimeMillis();
      accumulatedTime    = 0.0;
      accumulatedWeight  = 0.0;
      lastValue          = 0.0;
      callCount          = 0;
      errorCount         = 0;
      skipCount          = 0;
      active             = false;
      hitCount           = 0;
      missCount          = 0;
      retryCount         = 0;
   }
}
