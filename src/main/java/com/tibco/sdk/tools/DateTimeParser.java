package com.tibco.sdk.tools;

import com.tibco.sdk.AETypedData.DataType;
import com.tibco.sdk.AETypedData.DataTypes;
import com.tibco.sdk.AETypedData.DateTimeTz;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**  Static methods converting date, time and date/time values to and from
their string forms.
 */
public class DateTimeParser {

  /**  Converts a DateTimeTz value into a String

<pre><code>
  // result value format [ccyy]-[mm]-[dd]T[hh]:[mm]:[ss][.sss][(+|-)[hh]:[mm]|Z]
  // Example format :  2003-01-08T23:09:00.123+04:00 or 2003-01-08T23:09:00Z
</code></pre>

   */
  public static String toDateTimeTzString (DateTimeTz IN_DTT, DataType IN_type) {
    // null input, or an IN_type other than the DateTimeTz datatype, gives null
    if (IN_DTT == null) return null;

    // Calendar built in the value's own zone, so the printed fields are wall-clock time in that
    // zone and match the offset suffix.
    TimeZone tz = IN_DTT.getTimeZone();
    Calendar cal = Calendar.getInstance(tz);
    cal.clear();
    cal.setTime(IN_DTT);

    String year = new Integer(cal.get(Calendar.YEAR)).toString();
    String month =
      padTwoDigits(new Integer((cal.get(Calendar.MONTH)) + 1).
        toString());
    String day =
      padTwoDigits(new Integer(cal.get(Calendar.DAY_OF_MONTH)).
        toString());
    String hour =
      padTwoDigits(new Integer(cal.get(Calendar.HOUR_OF_DAY)).
        toString());
    String minute =
      padTwoDigits(new Integer(cal.get(Calendar.MINUTE)).toString());
    String second =
      padTwoDigits(new Integer(cal.get(Calendar.SECOND)).toString());
    int milli = cal.get(Calendar.MILLISECOND);

    // Offset in effect at this instant, daylight saving included, so the suffix matches the
    // fields above.
    int tzOffSet = tz.getOffset(IN_DTT.getTime());

    // The offset splits into hours and leftover minutes, each keeping the sign: -16200000 ms gives
    // -16200 s, -270 min, hours -4, modMins -30, written "-04:30".
    int first = tzOffSet / 1000;
    int mins = first / 60;
    int hours = mins / 60;
    int modMins = mins % 60;

    String operator = "";
    String tzHoursOffset = "";
    String tzMinsOffSet = "";

    // A zero offset is written as "Z", with no sign and no colon.
    if (hours == 0 && modMins == 0) {
      tzMinsOffSet = "Z";
    }
    else {
      operator = "+";
      if (hours < 0) {
        hours = hours * (-1);
        operator = "-";
      }
      if (modMins < 0) {
        modMins = modMins * (-1);
      }
      tzHoursOffset = padTwoDigits((new String()) + hours);
      tzMinsOffSet = padTwoDigits((new String()) + modMins);
      tzHoursOffset += ":";
    }

    String result = null;
    // Filled only for a nonzero millisecond. Adding 1000 and dropping the first digit pads to
    // three places: 7 gives "1007", then "007".
    String additionalInfo = "";
    // milliseconds always written with three digits
    if (milli != 0)
      additionalInfo += "." + String.valueOf(milli + 1000).substring(1);

    if (IN_type.equals(DataTypes.dateTime_tz_type))
      result =
        year
          + "-"
          + month
          + "-"
          + day
          + "T"
          + hour
          + ":"
          + minute
          + ":"
          + second
          + additionalInfo
          + operator
          + tzHoursOffset
          + tzMinsOffSet;

    return result;
  }

  /**  Converts a String into a DateTimeTz value

<pre><code>
  // the input format is [ccyy]-[mm]-[dd]T[hh]:[mm]:[ss].[ssssss][(+|-)[hh]:[mm]]
<b>  String myRVstring = "2003-01-08T23:09:00.000+04:00" ; // also valid is
                                 // "2003-01-08T23:09:00.000Z"</b>
  // process the conversion
<b>  DateTimeTz v = DateTimeParser.parseDateTimeTz(myRVstring);</b>
</code></pre>

   */
  public static DateTimeTz parseDateTimeTz(String IN_RvValue) {
    // cannot have a null argument
    if (IN_RvValue.equals("")) {
      // Empty input gives the current instant in GMT.
      TimeZone timeZone = TimeZone.getTimeZone("GMT");
      Calendar cal = Calendar.getInstance(timeZone);
      return new DateTimeTz(cal.getTime().getTime(), timeZone);
    }

    // Example format :  2003-01-08T23:09:00.000+04:00 or 2003-01-08T23:09:00.000Z

    // construct the date
    StringTokenizer st = new StringTokenizer(IN_RvValue);
    // The string must hold exactly one 'T'. With none, sa[1] stays null; with more, the two-slot
    // array is overrun.
    String sa[] = new String[2];
    int index = 0;
    while (st.hasMoreTokens()) {
      sa[index] = st.nextToken("T");
      index++;
    }

    // process the date
    String dateBit = sa[0];
    StringTokenizer st2 = new StringTokenizer(dateBit);
    int year = (Integer.parseInt(st2.nextToken("-")));
    int month = (Integer.parseInt(st2.nextToken("-")));
    int day = (Integer.parseInt(st2.nextToken("-")));

    // get the time zone
    int tzSplitter = -1;
    // Only the time part is searched, so the date hyphens are never taken for a negative offset.
    // '+' is tried before '-', then 'Z'.
    if (sa[1].indexOf('+') != -1)
      tzSplitter = sa[1].indexOf('+');
    else if (sa[1].indexOf('-') != -1)
      tzSplitter = sa[1].indexOf('-');
    else if (sa[1].indexOf('Z') != -1)
      tzSplitter = sa[1].indexOf('Z');

    String timeValue = null;
    String tzValue = null;
    if (tzSplitter == -1) {
      timeValue = sa[1];
    }
    else {
      // For "23:09:00.000+04:00", timeValue is "23:09:00.000" and tzValue is "+04:00".
      timeValue = sa[1].substring(0, tzSplitter);
      tzValue = sa[1].substring(tzSplitter, sa[1].length());
    }

    StringTokenizer timeSplitter = new StringTokenizer(timeValue);

    int hour = (Integer.parseInt(timeSplitter.nextToken(":")));
    int minute = (Integer.parseInt(timeSplitter.nextToken(":")));
    String secValue = timeSplitter.nextToken(":");
    Double secValueDouble =
      new Double(new Double(secValue).floatValue() * 1000);
    // Seconds become rounded milliseconds through a float: "00.123" gives 123. Digits past the
    // third decimal only affect the rounding.
    int millisecs = new Double(Math.rint(secValueDouble.doubleValue())).intValue();
    int postSecVal = 0;

    // Used as is when there is no zone suffix, so a bare time is read as GMT.
    TimeZone timeZone = TimeZone.getTimeZone("GMT");

    // got related time
    if (tzValue != null) {
      // A one-character suffix such as "Z" sets no offset, and GMT stays.
      if (tzValue.length() != 1) {
        int indexOfColon = tzValue.indexOf(":");
        boolean useColon = true;

        // Without a colon, everything after the sign is hours: "+04" gives 4 hours.
        if (indexOfColon == -1) {
          indexOfColon = tzValue.length();
          useColon = false;
        }

        String tzTemp = tzValue.substring(0, indexOfColon);
        int leadiver = 1;
        if (tzTemp.startsWith("-"))
          leadiver = -1;

        // Drops the sign, whose direction is held in leadiver.
        tzTemp = tzTemp.substring(1, tzTemp.length());
        int tzTempInt = Integer.parseInt(tzTemp);

        // to milliseconds - offset in seconds * 1000
        if (useColon) {
          String tzTemp2 = tzValue.substring(indexOfColon + 1, tzValue.length());
          int tzTemp2Int = Integer.parseInt(tzTemp2);
          // "+04:30" gives 4*3600 + 30*60 = 16200 s. The sign applies to the sum, so "-04:30" ends
          // at -16200000 ms.
          postSecVal = (tzTempInt * 60 * 60) + (tzTemp2Int * 60);
        }
        else
          postSecVal = tzTempInt * 60 * 60;

        int offsetMilliseconds = leadiver * (postSecVal * 1000);
        // The zone keeps the ID "GMT" but carries the parsed offset, which the returned DateTimeTz
        // holds.
        timeZone.setRawOffset(offsetMilliseconds);
      }
      else if (tzValue == "Z") {
        timeZone = TimeZone.getTimeZone("GMT");
      }
    }

    Calendar cal = Calendar.getInstance(timeZone);
    // Cleared so that no field of the current time leaks into the result.
    cal.clear();
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month - 1);
    cal.set(Calendar.DATE, day);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    // The whole seconds value, fraction included, goes into MILLISECOND, and SECOND stays 0 from
    // clear(). The lenient Calendar carries the excess, so "09.5" gives 9500 ms, read back as
    // second 9, millisecond 500.
    cal.set(Calendar.MILLISECOND, millisecs);

    return new DateTimeTz(cal.getTime().getTime(), timeZone);
  }

  /**  Converts a time String into a DateTimeTz value

<pre><code>
  // the input format is [hh]:[mm]:[ss].[ssssss][(+|-)[hh]:[mm]]
<b>  String myRVstring = "13:15:01.345-01:00";</b>
  // process the conversion
<b>  DateTimeTz v = DateTimeParser.parseTimeTz(myRVstring);</b>
</code></pre>

   */
  public static DateTimeTz parseTimeTz(String IN_RvValue) {
    // cannot have a null argument
    TimeZone timeZone = null;

    if (IN_RvValue.equals("")) {
      timeZone = TimeZone.getTimeZone("GMT");
      Calendar cal = Calendar.getInstance(timeZone);
      // Cleared, so empty input gives the epoch instant, 1970-01-01 00:00 GMT, not the current
      // instant as in parseDateTimeTz.
      cal.clear();
      return new DateTimeTz(cal.getTime().getTime(), timeZone);
    }

    String timeValue = null;
    String tzValue = null;

    // get the time zone
    int tzSplitter = -1;
    // There is no date part, so a '-' here can only be an offset sign.
    if (IN_RvValue.indexOf('+') != -1)
      tzSplitter = IN_RvValue.indexOf('+');
    else if (IN_RvValue.indexOf('-') != -1)
      tzSplitter = IN_RvValue.indexOf('-');
    else if (IN_RvValue.indexOf('Z') != -1)
      tzSplitter = IN_RvValue.indexOf('Z');

    if (tzSplitter == -1) {
      timeValue = IN_RvValue;
    }
    else {
      timeValue = IN_RvValue.substring(0, tzSplitter);
      tzValue =
        IN_RvValue.substring(tzSplitter, IN_RvValue.length());
    }

    StringTokenizer timeSplitter = new StringTokenizer(timeValue);

    int hour = (Integer.parseInt(timeSplitter.nextToken(":")));
    int minute = (Integer.parseInt(timeSplitter.nextToken(":")));
    String secValue = timeSplitter.nextToken(":");
    Double secValueDouble =
      new Double(new Double(secValue).floatValue() * 1000);
    int millisecs = new Double(Math.rint(secValueDouble.doubleValue())).intValue();
    int postSecVal = 0;

    timeZone = TimeZone.getTimeZone("GMT");

    // got related time
    if (tzValue != null) {
      if (tzValue.length() != 1) {
        int indexOfColon = tzValue.indexOf(":");
        boolean useColon = true;

        if (indexOfColon == -1) {
          indexOfColon = tzValue.length();
          useColon = false;
        }

        String tzTemp = tzValue.substring(0, indexOfColon);
        int leadiver = 1;
        if (tzTemp.startsWith("-"))
          leadiver = -1;

        tzTemp = tzTemp.substring(1, tzTemp.length());
        int tzTempInt = Integer.parseInt(tzTemp);

        // to milliseconds - offset in seconds * 1000
        if (useColon) {
          String tzTemp2 = tzValue.substring(indexOfColon + 1, tzValue.length());
          int tzTemp2Int = Integer.parseInt(tzTemp2);
          postSecVal = (tzTempInt * 60 * 60) + (tzTemp2Int * 60);
        }
        else
          postSecVal = tzTempInt * 60 * 60;

        int offsetMilliseconds = leadiver * (postSecVal * 1000);
        timeZone.setRawOffset(offsetMilliseconds);
      }
    }
    else if (tzValue == "Z") {
      timeZone = TimeZone.getTimeZone("GMT");
    }

    // There is no clear(), so year, month and day are today's in the parsed zone.
    Calendar cal = Calendar.getInstance(timeZone);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, millisecs);

    return new DateTimeTz(cal.getTime().getTime(), timeZone);
  }

  /**  Converts a Date object into a time String

<pre><code>
  <b>Date value = new Date();</b>
  <b>String converted = DateTimeParser.toTimeString(value);</b>
  // result value [hh]:[mm]:[ss][.sss]
</code></pre>

   */
  public static String toTimeString (Date IN_date) {
    // null input gives null
    if (IN_date == null)
      return null;

    // Fields are taken in the default time zone, and no zone is written.
    Calendar cal = Calendar.getInstance();
    cal.clear();
    cal.setTime(IN_date);
    String hour =
      padTwoDigits(new Integer(cal.get(Calendar.HOUR_OF_DAY)).toString());
    String minute =
      padTwoDigits(new Integer(cal.get(Calendar.MINUTE)).toString());
    String second =
      padTwoDigits(new Integer(cal.get(Calendar.SECOND)).toString());
    int milli = cal.get(Calendar.MILLISECOND);

    String additionalInfo = "";
    if (milli != 0) {
      // The fraction comes from Float.toString without its leading zero: 123 ms gives "0.123",
      // appended as ".123". Trailing zeros are not kept, so 500 ms gives ".5".
      additionalInfo = new Float((float) (milli / 1000.0)).toString();
      if (additionalInfo.startsWith("0.")) {
        second += additionalInfo.substring(1, additionalInfo.length());
      }
      else {
        second += additionalInfo;
      }
    }

    return hour + ":" + minute + ":" + second;
  }

  /**  Converts a time String into a Date object

<pre><code>
  // the input format is [hh]:[mm]:[ss].[ssssss]
<b>  String myRVstring = "13:15:01.345";</b>
  // process the conversion
<b>  Date v = DateTimeParser.parseTime(myRVstring);</b>
</code></pre>

   */
  public static Date parseTime(String IN_RvValue) {
    // cannot have a null argument
    if (IN_RvValue.equals(""))
      return new Date();

    Calendar cal = Calendar.getInstance();
    // After clear() the date is 1970-01-01 in the default zone; only the time of day is set.
    cal.clear();
    StringTokenizer st = new StringTokenizer(IN_RvValue);
    int hour = (Integer.parseInt(st.nextToken(":")));
    int minute = (Integer.parseInt(st.nextToken(":")));
    String secValue = st.nextToken(":");
    Double secValueDouble =
      new Double(new Double(secValue).floatValue() * 1000);
    // Same seconds handling as parseDateTimeTz: "01.345" gives 1345 in the MILLISECOND field.
    int millisecs = new Double(Math.rint(secValueDouble.doubleValue())).intValue();

    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.MILLISECOND, millisecs);

    return cal.getTime();
  }

  /**  Converts a String containing a date into a Date object

<pre><code>
  // the input format is [ccyy]-[mm]-[dd]
<b>  String myRVstring = "2003-01-08" ;</b>
  // process the conversion
<b>  Date v = DateTimeParser.parseDate(myRVstring);</b>
</code></pre>

   */
  public static Date parseDate(String IN_RvValue) {

    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    // Cleared, so a parsed date comes back as midnight in the default zone.
    cal.clear();

    if (IN_RvValue.equals("")) {
      // Empty input gives the current instant, time of day included.
      cal.setTime(new Date());
      return cal.getTime();
    }

    // "2003-01-08" gives year 2003, month 1, day 8. The day is the text after the last hyphen.
    int firstHyphen = IN_RvValue.indexOf("-");
    int secondHyphen = IN_RvValue.lastIndexOf("-");

    int year = Integer.parseInt(IN_RvValue.substring(0, firstHyphen));
    int month =
      Integer.parseInt(IN_RvValue.substring(firstHyphen + 1, secondHyphen));
    int day =
      Integer.parseInt(
        IN_RvValue.substring(secondHyphen + 1, IN_RvValue.length()));

    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month - 1);
    cal.set(Calendar.DATE, day);

    return cal.getTime();
  }

  /**  Converts a Date object into a date String

<pre><code>
  <b>Date v = new Date();</b>
  <b>String v2 = DateTimeParser.toDateString (v);</b>
  // result value format [ccyy]-[mm]-[dd]
</code></pre>

   */
  public static String toDateString(Date IN_date) {
    // null input gives null
    if (IN_date == null)
      return null;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    // Formatted in the default zone, the same zone parseDate uses, so the two round-trip.
    sdf.setTimeZone(TimeZone.getDefault());

    StringBuffer buff = new StringBuffer();
    sdf.format(IN_date, buff, new FieldPosition(0));

    return buff.toString();
  }

  /**  Converts a date/time String into a Date object

<pre><code>
  // the input format is [ccyy]-[mm]-[dd]T[hh]:[mm]:[ss].[ssssss][(+|-)[hh]:[mm]]
<b>  String myRVstring = "2003-01-08T23:09:00.000+04:00" ; // also valid is
                                 // "2003-01-08T23:09:00.000Z"</b>
  // process the conversion
<b>  Date v = DateTimeParser.parseDateTime(myRVstring);</b>
</code></pre>

   */
  public static Date parseDateTime(String IN_RvValue) {
    // cannot have a null argument
    TimeZone timeZone = null;

    if (IN_RvValue.equals("")) {
      return new Date();
    }

    // Example format :  2003-01-08T23:09:00.000+04:00 or 2003-01-08T23:09:00.000Z 

    // construct the date
    StringTokenizer st = new StringTokenizer(IN_RvValue);
    String sa[] = new String[2];
    int index = 0;
    while (st.hasMoreTokens()) {
      sa[index] = st.nextToken("T");
      index++;
    }

    // process the date
    String dateBit = sa[0];
    StringTokenizer st2 = new StringTokenizer(dateBit);
    int year = (Integer.parseInt(st2.nextToken("-")));
    int month = (Integer.parseInt(st2.nextToken("-")));
    int day = (Integer.parseInt(st2.nextToken("-")));

    // get the time zone
    int tzSplitter = -1;
    if (sa[1].indexOf('+') != -1)
      tzSplitter = sa[1].indexOf('+');
    else if (sa[1].indexOf('-') != -1)
      tzSplitter = sa[1].indexOf('-');
    else if (sa[1].indexOf('Z') != -1)
      tzSplitter = sa[1].indexOf('Z');

    String timeValue = null;
    String tzValue = null;
    if (tzSplitter == -1) {
      timeValue = sa[1];
    }
    else {
      timeValue = sa[1].substring(0, tzSplitter);
      tzValue = sa[1].substring(tzSplitter, sa[1].length());
    }

    StringTokenizer timeSplitter = new StringTokenizer(timeValue);

    int hour = (Integer.parseInt(timeSplitter.nextToken(":")));
    int minute = (Integer.parseInt(timeSplitter.nextToken(":")));
    String secValue = timeSplitter.nextToken(":");
    Double secValueDouble =
      new Double(new Double(secValue).floatValue() * 1000);
    int millisecs = new Double(Math.rint(secValueDouble.doubleValue())).intValue();
    int postSecVal = 0;
    int leadiver = 1;
    int offsetMilliseconds = 0;

    // got related time
    if (tzValue != null) {
      if (tzValue.length() != 1) {
        // Built from the suffix, for example "GMT+04:00". The raw offset is then set again from
        // the parsed numbers.
        timeZone = TimeZone.getTimeZone("GMT" + tzValue);

        int indexOfColon = tzValue.indexOf(":");
        boolean useColon = true;

        if (indexOfColon == -1) {
          indexOfColon = tzValue.length();
          useColon = false;
        }

        String tzTemp = tzValue.substring(0, indexOfColon);
        if (tzTemp.startsWith("-"))
          leadiver = -1;

        tzTemp = tzTemp.substring(1, tzTemp.length());
        int tzTempInt = Integer.parseInt(tzTemp);

        // to milliseconds - offset in seconds * 1000
        if (useColon) {
          String tzTemp2 = tzValue.substring(indexOfColon + 1, tzValue.length());
          int tzTemp2Int = Integer.parseInt(tzTemp2);
          postSecVal = (tzTempInt * 60 * 60) + (tzTemp2Int * 60);
        }
        else
          postSecVal = tzTempInt * 60 * 60;

        offsetMilliseconds = leadiver * (postSecVal * 1000);
        timeZone.setRawOffset(offsetMilliseconds);
      }
      else if ("Z".equals(tzValue))
        timeZone = TimeZone.getTimeZone("GMT");
      else
        timeZone = TimeZone.getDefault();
    }
    else
      timeZone = TimeZone.getDefault();

    Calendar cal = Calendar.getInstance(timeZone);
    cal.clear();
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month - 1);
    cal.set(Calendar.DATE, day);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.MILLISECOND, millisecs);

    return cal.getTime();
  }

  /**  Converts a Date object into a date/time String

<pre><code>
  <b>Date v = new Date();</b>
  <b>String v2 = DateTimeParser.toDateTimeString (v);</b>
  // result value format [ccyy]-[mm]-[dd]T[hh]:[mm]:[ss][.sss]
</code></pre>

   */
  public static String toDateTimeString (Date IN_date) {
    // null input gives null
    if (IN_date == null)
      return null;

    // Default zone, and no offset is written, so the string is local time in this JVM's zone.
    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    cal.clear();
    cal.setTime(IN_date);

    String year = new Integer(cal.get(Calendar.YEAR)).toString();
    String month =
      padTwoDigits(new Integer((cal.get(Calendar.MONTH)) + 1).
        toString());
    String day =
      padTwoDigits(new Integer(cal.get(Calendar.DAY_OF_MONTH)).
        toString());
    String hour =
      padTwoDigits(new Integer(cal.get(Calendar.HOUR_OF_DAY)).
        toString());
    String minute =
      padTwoDigits(new Integer(cal.get(Calendar.MINUTE)).toString());
    String second =
      padTwoDigits(new Integer(cal.get(Calendar.SECOND)).toString());
    int milli = cal.get(Calendar.MILLISECOND);

    String additionalInfo = "";
    if (milli != 0) {
      additionalInfo = new Float((float) (milli / 1000.0)).toString();
      if (additionalInfo.startsWith("0.")) {
        second += additionalInfo.substring(1, additionalInfo.length());
      }
      else {
        second += additionalInfo;
      }
    }
    return
      year + "-" + month + "-" + day + "T" + hour + ":" + minute + ":" + second;
  }

  /**
   * Pads only one-character input: "7" gives "07". Longer strings come back unchanged.
   */
  private static String padTwoDigits(String IN_string) {
    if (IN_string.length() == 1) {
      IN_string = "0" + IN_string;
    }

    return IN_string;
  }

} // end of DateTimeParser
