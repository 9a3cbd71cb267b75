/*
 * Stand-in (stubs/) for the maker's scheduling library: fires at the configured times of each day
 * that fires.
 */
package com.tibco.runtime.schedule.helpers;

import com.tibco.runtime.schedule.TimeOfDayScheduleConfig;

import java.util.Arrays;
import java.util.Calendar;

public class TimeOfDaySchedule extends DaySchedule {

    private final TimeOfDayScheduleConfig mConfig;

    public TimeOfDaySchedule(TimeOfDayScheduleConfig config) {
        super(config);
        mConfig = config;
    }

    long nextOnDay(Calendar midnight, long fromMillis) {
        int[] times = mConfig.getFireTimesOfDay().clone();
        Arrays.sort(times);
        for (int t : times) {
            long fire = at(midnight, t);
            if (fire > fromMillis) {
                return fire;
            }
        }
        return -1;
    }
}
