/*
 * Stand-in (stubs/) for the maker's scheduling library: fires every interval within a window of the
 * day. Times are milliseconds after midnight; a window whose end is not after its start runs past
 * midnight (equal ends: the whole day). An interval of 0 fires once a day at the window's start.
 */
package com.tibco.runtime.schedule;

public interface IntervalScheduleConfig extends ScheduleConfig {

    int getInterval();

    int getFromTime();

    int getToTime();
}
