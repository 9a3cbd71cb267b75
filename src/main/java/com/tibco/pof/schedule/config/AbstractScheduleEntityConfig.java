/*
 * Holds the settings shared by schedule configurations: whether daylight saving is adjusted, which
 * weekday characters are included, a days-of-month string and a time zone id. Subclasses supply
 * the event handler and the next-fire computation.
 */
package com.tibco.pof.schedule.config;

import com.tibco.pof.entity.AbstractEntity;
import com.tibco.runtime.schedule.EventHandler;
import com.tibco.runtime.schedule.ScheduleConfig;
import com.tibco.runtime.schedule.ScheduleProvider;
import com.tibco.util.timezone.Timezone;

public abstract class AbstractScheduleEntityConfig extends AbstractEntity 
                   implements ScheduleConfig, ScheduleProvider
{
    protected boolean apadjustdst = true;
    protected String apdaysofweek = "";
    protected String apdaysofmonth = "";
    protected String apusertimezone = null;


  public boolean getDSTEnabled()
  {
    return apadjustdst; 
  }

  public void setDSTEnabled(boolean enabled)
  {
    apadjustdst = enabled;
  }

  /**
   * Keeps apdaysofweek as a string of distinct characters. Including a day appends the character
   * only if it is absent, and excluding one removes its single occurrence. For example, with
   * "MWF", excluding 'W' gives "MF", and including 'M' leaves it unchanged. A null field is reset
   * to the empty string first.
   */
  public void setIncludeDayOfWeek(char dayOfWeek, boolean include)
  {
    String curDaysOfWeek = apdaysofweek;
    if(curDaysOfWeek == null)
    {
      apdaysofweek = curDaysOfWeek = "";
    }

    if(include)
    {
      if(curDaysOfWeek.indexOf(dayOfWeek) == -1)
      {
        apdaysofweek = curDaysOfWeek+dayOfWeek;
      }
    }
    else
    {
      int dayIndex = curDaysOfWeek.indexOf(dayOfWeek);

      if(dayIndex != -1)
      {
        apdaysofweek = curDaysOfWeek.substring(0, dayIndex)+curDaysOfWeek.substring(dayIndex+1);
      }
    }

  }

  /**
   * A null field counts as every day included, while an empty string includes no day.
   */
  public boolean getIncludeDayOfWeek(char dayOfWeek)
  {
    String curDaysOfWeek = apdaysofweek;
    return (curDaysOfWeek == null) ||
      (curDaysOfWeek.indexOf(dayOfWeek) != -1);
  }

  /**
   * Null is stored as the empty string, and any other value is stored without checks.
   */
  public void setDaysOfMonth(String daysOfMonth) throws IllegalArgumentException
  {
    if(daysOfMonth == null)
      daysOfMonth = "";
    apdaysofmonth = daysOfMonth;
  }

  public String getDaysOfMonth()
  {
    return apdaysofmonth;
  }

  public void setTimezoneId(String timezoneId)
  {
    apusertimezone = timezoneId;
  }

  /**
   * Falls back first to the system time zone id, then to "GMT" when neither is set.
   */
  public String getTimezoneId()
  {
    String defTimeZone = apusertimezone;

    if(defTimeZone == null)
    {
      defTimeZone = Timezone.getSystemTimezoneId();
    }

    return (defTimeZone == null) ? "GMT" : defTimeZone;
  }

  public abstract EventHandler getEventHandler();
}
