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

   // The tracked component, and the timing and value statistics kept by StatsTracker.
   public String  name;
   public int     componentType;
   public boolean started;
   public int     overlapCount;
   public int     sampleCount;
   public int     failureCount;
   public int     maxValue;
   public double  averageValue;
   public double  maxDuration;
   public double  totalDuration;
   public double  averageDuration;
   public long    startMillis;
   public long    endMillis;

   /**
    * label, index, name and component type survive a reset, while every counter and the active
    * flag are cleared and a new timing window starts.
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
      started            = false;
      overlapCount       = 0;
      sampleCount        = 0;
      failureCount       = 0;
      maxValue           = 0;
      averageValue       = 0.0;
      maxDuration        = 0.0;
      totalDuration      = 0.0;
      averageDuration    = 0.0;
      startMillis        = System.currentTimeMillis();
      endMillis          = 0;
   }
}
