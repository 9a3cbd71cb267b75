/*
 * Converts between an ISO 8601 duration string such as "P1DT2H" and a count of milliseconds. The
 * string constructor keeps the text and parses it at once with getMilliSeconds. toISO8601String
 * returns that kept text unchanged, or builds a new string from the milliseconds when there is
 * none. Days are counted as 24 hours, and any seconds part may be fractional.
 */
package com.tibco.infra.AETypedData;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Interval {
  String strRep = null;
  long milliSeconds = 0;
  
  public Interval (String inStr) throws Exception {
    strRep = inStr;
    if (strRep != null)
      milliSeconds = getMilliSeconds();
  }

  public Interval (long ms) {
    milliSeconds = ms;
  }
  
  public String toISO8601String() throws Exception
  {
    long intval = milliSeconds;
    // A string given to the constructor takes priority over the milliseconds and is returned
    // exactly as written.
    if (strRep != null) 
      return strRep;
    // Zero gives null rather than a zero-length duration string.
    if (intval == 0) return null;
    // Worked example: 90061500 ms gives 1 day, then 1 hour, then 1 minute, leaving 1500 ms, which
    // is 1.5 seconds, so the result is "P1DT1H1M1.5S".
    long days = intval / 86400000;
    intval -= days * 1000*60*60*24;
    long hours = intval / 3600000;
    intval -= hours * 60*60*1000;
    long minutes = intval / 60000;
    intval -= minutes * 60*1000;
    float seconds = (intval / 1000.0f);
    String timeStr = "P";
    if (days != 0)
      timeStr += days +"D";
    // The "T" is written before any hours, minutes or seconds, e.g. "PT5M".
    if (hours != 0 || minutes != 0 || seconds != 0.0f)
      timeStr += "T";
    if (hours != 0)
      timeStr += hours +"H";
    if (minutes != 0)
      timeStr += minutes +"M";
    if (seconds != 0.0f) 
      timeStr += seconds +"S";
    if (timeStr.length()==1)
      return strRep = null;
    else
      return timeStr;
  }
  
  public long getMilliSeconds() throws Exception
  {
    String dayw = null;
    String hour = null;
    String minute = null;
    String sec = null;
    String hourw = null;
    long msec = 0;

    // Drops the leading designator character, so "P1DT2H" becomes "1DT2H". Each later nextToken
    // call switches the delimiter set, so a token after the day part begins with the previous
    // delimiter character.
    String toParse = strRep.substring (1, strRep.length());
    String parseBy = "DT"; 
    StringTokenizer strTokenizer = 
      new StringTokenizer(toParse, parseBy, false);
    String secw = null;
    String minw = null;
    try {
      if (toParse.indexOf ("DT") != -1)
        parseBy = "D";
      if (toParse.indexOf ("D") != -1) 
        dayw = strTokenizer.nextToken(parseBy);

      hourw = null;
      if (toParse.indexOf ("H") != -1)
        hourw = strTokenizer.nextToken("H");
      // substring(1) drops the leading delimiter character left by the previous token, and the
      // next check drops a "T". For "1DT2H", the hour token is "DT2", which becomes "T2" and then
      // "2".
      hour = hourw == null ? null :new String(hourw.substring (1, hourw.length())); 
      if (hour != null && hour.startsWith("T"))
        hour = hour.substring (1, hour.length());
      if (hour != null && hour.endsWith("T"))
        hour = hour.substring (0, hour.length()-1);

      minw = null;
      if (toParse.indexOf ("M") != -1)
        minw = strTokenizer.nextToken("M"); 
      minute = minw == null ? null :new String(minw.substring (1, minw.length()));
      if (minute != null && minute.startsWith("T"))
        minute = minute.substring (1, minute.length());

      secw = null;
      if (toParse.indexOf ("S") != -1)
        secw = strTokenizer.nextToken("S");
      sec = secw == null ? null : new String(secw.substring (1, secw.length()));
      if (sec != null && sec.startsWith("T"))
        sec = sec.substring (1, sec.length());
    }
      catch (NoSuchElementException e) {
        // fields not reached stay unset
      }
      // If no part was found, strRep is cleared so that toISO8601String falls back to the
      // milliseconds.
      if (dayw == null && hour == null &&
          minute == null && sec == null) {
        strRep = null;
        return 0;
      }
      Float secf = null;
      String msecw = "";
      if (sec != null) {
        // Seconds are scaled and then truncated to whole milliseconds, so "1.5" gives 1500.
        Float secs = new Float(sec);
        secf = new Float(secs.floatValue() * 1000.0f);
      }
      if (dayw != null)
        msec += Long.parseLong(dayw) * 24*60*60*1000;
      if (hour != null)
        msec += Long.parseLong(hour) * 60*60*1000;
      if (minute != null)
        msec += Long.parseLong(minute) * 60*1000;
      if (secf != null) 
        msec += secf.longValue(); 
    return msec;
  }

}
