/*
 * Stand-in (stubs/) for the maker's scheduling library: the day rules shared by the schedules. A day
 * fires when its weekday ('1' Sunday to '7' Saturday) is included or its day of the month is listed;
 * fire times are wall-clock times in the configured zone, or its standard time when daylight saving
 * is turned off.
 */
package com.tibco.runtime.schedule.helpers;

import com.tibco.runtime.schedule.ScheduleConfig;
import com.tibco.runtime.schedule.ScheduleProvider;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

abstract class DaySchedule implements ScheduleProvider {

    /** Days looked ahead for the next fire time before giving up. */
    private static final int HORIZON_DAYS = 400;

    private final ScheduleConfig mConfig;

    DaySchedule(ScheduleConfig config) {
        mConfig = config;
    }

    /** The fire time after fromMillis on the day that starts at midnight, or -1. */
    abstract long nextOnDay(Calendar midnight, long fromMillis);

    public long getNextTime(long fromMillis) {
        TimeZone zone = TimeZone.getTimeZone(mConfig.getTimezoneId());
        if (!mConfig.getDSTEnabled()) {
            zone = new SimpleTimeZone(zone.getRawOffset(), zone.getID());
        }
        Calendar day = Calendar.getInstance(zone);
        day.setTimeInMillis(fromMillis);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -1); // a window of yesterday may run past midnight
        for (int i = 0; i <= HORIZON_DAYS; i++) {
            if (isIncluded(day)) {
                long t = nextOnDay((Calendar) day.clone(), fromMillis);
                if (t > fromMillis) {
                    return t;
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return 0;
    }

    private boolean isIncluded(Calendar day) {
        if (mConfig.getIncludeDayOfWeek((char) ('0' + day.get(Calendar.DAY_OF_WEEK)))) {
            return true;
        }
        String days = mConfig.getDaysOfMonth();
        if (days != null) {
            for (String d : days.trim().split("[,\\s]+")) {
                if (d.length() > 0 && d.equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The wall-clock time timeOfDay milliseconds after the midnight (may be past the next midnight). */
    static long at(Calendar midnight, long timeOfDay) {
        Calendar c = (Calendar) midnight.clone();
        c.set(Calendar.HOUR_OF_DAY, (int) (timeOfDay / 3600000));
        c.set(Calendar.MINUTE, (int) (timeOfDay / 60000 % 60));
        c.set(Calendar.SECOND, (int) (timeOfDay / 1000 % 60));
        c.set(Calendar.MILLISECOND, (int) (timeOfDay % 1000));
        return c.getTimeInMillis();
    }
}
