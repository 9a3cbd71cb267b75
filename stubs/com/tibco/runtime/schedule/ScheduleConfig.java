/*
 * Stand-in (stubs/) for the maker's scheduling library: the days a schedule fires on, in its time zone.
 * Days of the week are the characters '1' (Sunday) to '7' (Saturday), as java.util.Calendar numbers
 * them; days of the month a list of numbers 1 to 31 separated by commas or blanks. A day fires when its
 * weekday is included or its day of the month is listed.
 */
package com.tibco.runtime.schedule;

public interface ScheduleConfig {

    /** Whether fire times follow the zone's daylight-saving clock (else its standard time). */
    boolean getDSTEnabled();

    boolean getIncludeDayOfWeek(char dayOfWeek);

    String getDaysOfMonth();

    String getTimezoneId();
}
