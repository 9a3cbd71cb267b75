/*
 * Stand-in (stubs/) for the maker's time-zone helper.
 */
package com.tibco.util.timezone;

import java.util.TimeZone;

public class Timezone {

    /** The ID of this machine's default time zone, e.g. "Europe/Paris". */
    public static String getSystemTimezoneId() {
        return TimeZone.getDefault().getID();
    }
}
