/*
 * Stand-in (stubs/) for the maker's scheduling library: fires at given times of the day (milliseconds
 * after midnight).
 */
package com.tibco.runtime.schedule;

public interface TimeOfDayScheduleConfig extends ScheduleConfig {

    int[] getFireTimesOfDay();
}
