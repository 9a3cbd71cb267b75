/*
 * A Date that also carries a time zone; the no-argument form takes the current time and the
 * default zone, and changing the zone leaves the stored milliseconds as they are.
 */
package com.tibco.infra.AETypedData;

public class DateTimeTz extends java.util.Date
{
    java.util.TimeZone m_timezone;

    public DateTimeTz()
    {
        super();
        m_timezone = java.util.TimeZone.getDefault();
    }

    public DateTimeTz(long millisecs, java.util.TimeZone timezone)
    {
        super(millisecs);
        m_timezone = timezone;
    }

    public java.util.TimeZone getTimeZone()
    {
        return m_timezone;
    }

    public void setTimeZone(java.util.TimeZone timezone)
    {
        m_timezone = timezone;
    }
}
