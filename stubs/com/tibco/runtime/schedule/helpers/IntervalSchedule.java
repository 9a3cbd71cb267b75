/*
 * Stand-in (stubs/) for the maker's scheduling library: fires every interval from the window's start
 * to its end on each day that fires; a window whose end is not after its start runs past midnight.
 */
package com.tibco.runtime.schedule.helpers;

import com.tibco.runtime.schedule.IntervalScheduleConfig;

import java.util.Calendar;

public class IntervalSchedule extends DaySchedule {

    private static final long DAY = 86400000L;

    private final IntervalScheduleConfig mConfig;

    public IntervalSchedule(IntervalScheduleConfig config) {
        super(config);
        mConfig = config;
    }

    long nextOnDay(Calendar midnight, long fromMillis) {
        long from = mConfig.getFromTime();
        long to = mConfig.getToTime();
        long interval = mConfig.getInterval();
        long start = at(midnight, from);
        long end = at(midnight, to > from ? to : to + DAY);
        if (start > fromMillis) {
            return start;
        }
        if (interval <= 0 || fromMillis >= end) {
            return -1;
        }
        long next = start + ((fromMillis - start) / interval + 1) * interval;
        return next <= end ? next : -1;
    }
}
