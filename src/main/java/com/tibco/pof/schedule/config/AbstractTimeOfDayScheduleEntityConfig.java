/*
 * Stores the times of day at which a schedule fires, as milliseconds from the start of the day,
 * and computes the next fire time by delegating to a TimeOfDaySchedule built on first use. Times
 * are checked and stored as decimal strings, and are turned back into ints when read.
 */
package com.tibco.pof.schedule.config;

import com.tibco.pof.entity.EntityException;
import com.tibco.runtime.schedule.ScheduleConfig;
import com.tibco.runtime.schedule.ScheduleProvider;
import com.tibco.runtime.schedule.TimeOfDayScheduleConfig;
import com.tibco.runtime.schedule.helpers.TimeOfDaySchedule;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTimeOfDayScheduleEntityConfig extends AbstractScheduleEntityConfig 
                                         implements TimeOfDayScheduleConfig {

 /**
  * Holds one String element per fire time, in input order, and stays null until setFireTimesOfDay
  * is called.
  */
 protected ArrayList apfiretimesofday = null; 
 
 private transient ScheduleProvider mScheduleProvider = null;

      /**
       * Accepts only values from 0 to 86399999. The first value outside that range throws, and the
       * stored list stays unchanged because the new list is assigned only after every value
       * passes. Duplicates are kept. A null array throws NullPointerException.
       */
      public void setFireTimesOfDay(int[] timeOfDayInMillis) throws IllegalArgumentException
      {
        ArrayList list = new ArrayList(timeOfDayInMillis.length);
        for (int i=0; i<timeOfDayInMillis.length; i++)
        {
          if(timeOfDayInMillis[i] >= 86400000 ||
              timeOfDayInMillis[i] < 0)
          {
            throw new IllegalArgumentException(
                  EntityException.getFormattedMessage("POF-12039",
                 new String[] { String.valueOf(timeOfDayInMillis[i]),
                                "86400000"}));
          }
          else {
            list.add(String.valueOf(timeOfDayInMillis[i]));
          }
        }
        apfiretimesofday = list;
      }

      public int[] getFireTimesOfDay()
      {
        List apfiretimesofday = this.apfiretimesofday;
        if (apfiretimesofday == null) {
           // With no times set, returns a single time of 0, which is the start of the day.
           return new int[1];
        } else {
           int[] value = new int[apfiretimesofday.size()];
           for (int i=0; i<apfiretimesofday.size(); i++) {
              String str = (String) apfiretimesofday.get(i);
              value[i] = new Integer(str).intValue();
           }
           return value;
        }
      }

      @Override public Class getEntityType() {
         return ScheduleConfig.class;
      }
      
      /**
       * The provider is created once and then reused, and synchronization keeps two threads from
       * building it twice. The field is transient, so after deserialization it is null and gets
       * rebuilt on the next call.
       */
      @Override public synchronized long getNextTime(long lastFire) {
         if (mScheduleProvider==null) {
            mScheduleProvider = new TimeOfDaySchedule(this);
         }
         return mScheduleProvider.getNextTime(lastFire);
      }
}
