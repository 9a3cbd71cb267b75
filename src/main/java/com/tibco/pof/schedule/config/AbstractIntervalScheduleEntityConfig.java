package com.tibco.pof.schedule.config;

import com.tibco.pof.entity.EntityException;
import com.tibco.runtime.schedule.IntervalScheduleConfig;
import com.tibco.runtime.schedule.ScheduleConfig;
import com.tibco.runtime.schedule.ScheduleProvider;
import com.tibco.runtime.schedule.helpers.IntervalSchedule;

/**
 * Interval schedule config; the interval must fit inside the daily window set by fromTime and
 * toTime.
 */
public abstract class AbstractIntervalScheduleEntityConfig extends AbstractScheduleEntityConfig implements IntervalScheduleConfig {

 protected int apscheduleinterval = 0;
 protected int apfromtime = 0;
 protected int aptotime = 0;
 
 private transient ScheduleProvider mScheduleProvider = null;

      @Override public Class getEntityType() {
         return ScheduleConfig.class;
      }

      /**
       * The provider is built lazily on the first call and reused; synchronized so concurrent
       * first calls create only one.
       */
      @Override public synchronized long getNextTime(long lastFire) {
         if (mScheduleProvider==null) {
            mScheduleProvider = new IntervalSchedule(this);
         }
         return mScheduleProvider.getNextTime(lastFire);
      }

        /**
         * Sets the regular interval in milliseconds for schedule firings.
         *
         * @param intervalInMillis The regular interval to set in the configuration
         */
        public void setInterval(int intervalInMillis) throws IllegalArgumentException
        {
          // Zero skips the window check, so an interval of 0 is always accepted.
          if(intervalInMillis == 0)
          {
            apscheduleinterval = intervalInMillis;
            return;
          }

          long windowLength = getTimeWindow(getFromTime(), getToTime());

          // Example: from 3600000 to 7200000 gives a 3600000 window, so an interval of 3600001 is
          // rejected.
          if(intervalInMillis > windowLength)
          {
            throw new IllegalArgumentException(
                EntityException.getFormattedMessage("POF-12027",
                  new String[] { new Integer(intervalInMillis).toString(),
                                 new Long(windowLength).toString(),
                                 new Integer(getFromTime()).toString(),
                                 new Integer(getToTime()).toString()}));

          }
          apscheduleinterval = intervalInMillis;
        }

        /**
         * Returns the regular interval in milliseconds for schedule firings.
         *
         * @return The regular interval in milliseconds for schedule firings
         */
        public int getInterval()
        {
          return apscheduleinterval;
        }

        /**
         * Sets the fromTime of the scheduling window along with the toTime
         *
         * @param fromTime The time in milliseconds from the start of the day
         * @param toTime The time in milliseconds from the start of the day
         */
        public void setFromToTime(int fromTime, int toTime) throws IllegalArgumentException
        {
          // Both bounds must lie in 0..86400000 inclusive, one day in milliseconds; fromTime is
          // checked first, so its message wins when both are bad.
          if (fromTime <= 86400000 && fromTime >= 0)
          {
            if (toTime <= 86400000 && toTime >= 0)
            {
              long windowLength = getTimeWindow(fromTime, toTime);

              // The current interval must still fit the new window; on failure neither bound is
              // changed.
              if(getInterval() > windowLength)
              {
                throw new IllegalArgumentException(
                     EntityException.getFormattedMessage("POF-12038",
                        new String[] { fromTime+"",
                           toTime+"",
                           windowLength+"",
                           getInterval()+""}));
              }

              apfromtime = fromTime;
              aptotime = toTime;
            }
            else
            {
              throw new IllegalArgumentException(
                  EntityException.getFormattedMessage("POF-12036",
                new String[] { String.valueOf(toTime), "86400000" }));
            }
          }
          else
          {
            throw new IllegalArgumentException(
                  EntityException.getFormattedMessage("POF-12036",
                new String[] { String.valueOf(fromTime), "86400000" }));
          }
        }

        /**
         * Returns the fromTime of the scheduling window in milliseconds
         *
         * @return The fromTime in milliseconds from the start of the day
         */
        public int getFromTime()
        {
          return apfromtime;
        }

        /**
         * Returns the toTime of the scheduling window in milliseconds
         *
         * @return The toTime in milliseconds from the start of the day
         */
        public int getToTime()
        {
          return aptotime;
        }

      /**
       * A bound of 0 means no window, giving the full day of 86400000.
       */
      private long getTimeWindow(int from, int to)
      {
        long windowLength = 86400000L;

        // The length is the absolute difference, so a window with toTime before fromTime has the
        // same length as its reverse.
        if(from > 0 && to > 0)
        {
          long timeWindow = to - from;
          // absolute length of the window
          windowLength = (long)Math.sqrt(timeWindow*timeWindow);
        }
        return windowLength;
      }
      
}
