/*
 * Holds a time interval as a millisecond count, and sometimes also the text it was parsed from. A
 * string such as P1DT2H30M1.5S is split by a StringCursor into day, hour, minute and second
 * tokens, and parseMillis adds these up into milliSeconds. parseISO8601String goes the other way,
 * dividing the count back into days, hours, minutes and fractional seconds. Parse failures surface
 * as MInvalidInputException from the constructor or as MConstructionException from construct.
 * Formatting failures make getISO8601String return null, and the class serves as the interval data
 * type tied to the shared interval primitive class description.
 */
package com.tibco.sdk.metadata;

import com.tibco.sdk.AETypedData.DataType;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MTree;

import java.io.Serializable;
import java.util.NoSuchElementException;

public class MInterval extends DataType
        implements Serializable {
    /**
     * Text the interval was built from; parseISO8601String returns it as is only while
     * milliSeconds is 0, and parsing sets it to null when it finds no designator.
     */
    String strRep = null;
    /**
     * Interval length in milliseconds; it is 0 both for an interval with no text and for text that
     * parses to zero.
     */
    long milliSeconds = 0;
    private static final String INTERVAL_TYPE_NAME = "interval";
    private static final String DAY_TIME_DESIGNATOR = "DT";
    private static final String DAY_DESIGNATOR = "D";
    private static final String MINUTE_DESIGNATOR = "M";
    private static final String HOUR_DESIGNATOR = "H";
    private static final String SECOND_DESIGNATOR = "S";
    private static final String TIME_DESIGNATOR = "T";

    public MInterval() {
        super("interval", MInterval.class);
    }

    /**
     * Parses str at once; a null or empty str gives a zero interval. Any failure, such as a
     * non-numeric token reaching Long.parseLong, is rethrown as MInvalidInputException whose
     * message carries the cause's text.
     */
    public MInterval(String str)
            throws MInvalidInputException {
        super("interval", MInterval.class);
        try {
            // strRep must be set before parseMillis runs, because parseMillis reads it and may
            // clear it.
            strRep = str;
            milliSeconds = parseMillis();
        } catch (Exception e) {
            throw new MInvalidInputException(
                    "AESDKJ-0401",
                    "MInterval. " + e.getMessage());
        }
    }

    /**
     * Stores only the count; strRep stays null, so text is always derived from the milliseconds.
     */
    public MInterval(long milliSeconds) {
        super("interval", MInterval.class);
        this.milliSeconds = milliSeconds;
    }

    @Override
    public String toString() {
        return getISO8601String();
    }

    public long getMilliSeconds() {
        return milliSeconds;
    }

    /**
     * Returns null both when there is no text to give and when formatting throws.
     */
    public String getISO8601String() {
        try {
            return parseISO8601String();
        } catch (Exception e) {
        }
        return null;
    }

    public MClassDescription getClassDescription() {
        return MPrimitiveClassDescription.m_interval;   
    }

    /**
     * Always throws MException with a fixed code instead of building an MTree.
     */
    public MTree serialize() throws MException {
        throw new MException("AESDKJ-0479");
    }

    /**
     * When the count is 0 and text exists, the stored text is returned, so PT0S, which parses to 0
     * ms, comes back as PT0S; a count of 0 with no text gives null. Otherwise the count is split
     * by successive division: 95401500 ms gives 1 day leaving 9001500, 2 hours leaving 1801500, 30
     * minutes leaving 1500, that is 1.5 seconds, so the result is P1DT2H30M1.5S.
     */
    String parseISO8601String() throws Exception {
        long msecs = this.milliSeconds;
        if (strRep != null && msecs == 0L) {
            return strRep;
        }
        if (msecs == 0L) {
            return null;
        }
        long days = 0L;
        long hours = 0L;
        long minutes = 0L;
        float seconds = 0.0F;
        String strRepToReturn = "P";
        long msecsRemaining = msecs;
        days = msecsRemaining / 86400000L;
        msecsRemaining = msecsRemaining - days * 1000L * 60L * 60L * 24L;
        hours = msecsRemaining / 3600000L;
        msecsRemaining = msecsRemaining - hours * 60L * 60L * 1000L;
        minutes = msecsRemaining / 60000L;
        msecsRemaining = msecsRemaining - minutes * 60L * 1000L;
        seconds = (float) msecsRemaining / 1000.0F;
        if (days != 0L) {
            strRepToReturn = strRepToReturn + days + "D";
        }
        // T is appended even when no time part follows, so 86400000 ms gives P1DT.
        strRepToReturn = strRepToReturn + "T";
        if (hours != 0L) {
            strRepToReturn = strRepToReturn + hours + "H";
        }
        if (minutes != 0L) {
            strRepToReturn = strRepToReturn + minutes + "M";
        }
        // seconds is a float, so whole seconds print with a decimal: 5000 ms gives PT5.0S.
        if (seconds != 0.0F) {
            strRepToReturn = strRepToReturn + seconds + "S";
        }
        if (strRepToReturn.length() == 1) {
            strRepToReturn = null;
        }
        return strRepToReturn;
    }

    /**
     * Drops the first character of strRep, the P, and reads the days up to DT when that pair
     * occurs anywhere in the text, otherwise up to D. Hours, minutes and seconds are then read up
     * to H, M and S, and the cursor consumes each token so the next read starts after it. For
     * P1DT2H30M1.5S the tokens 1, 2, 30 and 1.5 give 86400000 + 7200000 + 1800000 + 1500 =
     * 95401500.
     */
    long parseMillis()
            throws Exception {
        if (strRep == null) {
            return 0L;
        }
        if (strRep.equals("")) {
            strRep = null;
            return 0L;
        }
        String str = strRep.substring(1, strRep.length());
        String d = "DT";
        long msecs = 0L;
        Float secondsinMsecs = null;

        String dayStr = null;
        String hourStr = null;
        String minuteStr = null;
        String secondStr = null;

        StringCursor cursor = new StringCursor(str);
        try {
            // Using DT as the day delimiter consumes the T as well, so the hour token does not
            // start with it.
            if (str.indexOf(d) == -1) {
                d = "D";
            }
            // Presence checks look at the whole text, not at what the cursor has left.
            if (str.indexOf("D") != -1) {
                dayStr = cursor.nextToken(d);
            }
            dayStr = dayStr == null ? null : dayStr;
            hourStr = parseDesignatedValue(str, cursor, "H");

            minuteStr = parseDesignatedValue(str, cursor, "M");

            secondStr = parseDesignatedValue(str, cursor, "S");
        } catch (NoSuchElementException nsee) {
            nsee = null;
        }
        // Text with no recognised designator counts as empty: strRep is cleared and the result is
        // 0.
        if ((dayStr == null) && (hourStr == null) && (minuteStr == null)
                && (secondStr == null)) {
            strRep = null;
            return 0L;
        }
        Float s = null;
        String seltm = "";
        // Seconds may be fractional, so they go through Float, and longValue truncates the
        // product: 1.2345 seconds adds 1234 ms.
        if (secondStr != null) {
            s = new Float(secondStr);

            secondsinMsecs = new Float(s.floatValue() * 1000.0F);
        }
        if (dayStr != null) {
            msecs += Long.parseLong(dayStr) * 24L * 60L * 60L * 1000L;
        }
        if (hourStr != null) {
            msecs += Long.parseLong(hourStr) * 60L * 60L * 1000L;
        }
        if (minuteStr != null) {
            msecs += Long.parseLong(minuteStr) * 60L * 1000L;
        }
        if (secondsinMsecs != null) {
            msecs += secondsinMsecs.longValue();
        }
        return msecs;
    }

    /**
     * Reads the token before designator when the whole text contains it, then strips one leading
     * and one trailing T. In PT5M the minute token is T5, which yields 5. Returns null when the
     * designator is absent or the cursor no longer holds it.
     */
    private String parseDesignatedValue(String str, StringCursor cursor,
            String designator) {
        String designatedValue = null;
        if (str.indexOf(designator) != -1) {
            designatedValue = cursor.nextToken(designator);
        }
        if (designatedValue != null) {
            if (designatedValue.startsWith("T")) {
                designatedValue = designatedValue.substring(1,
                        designatedValue.length());
            }
            if (designatedValue.endsWith("T")) {
                designatedValue = designatedValue.substring(0,
                        designatedValue.length() - 1);
            }
        }
        return designatedValue;
    }

    @Override
    public Object construct()
            throws MConstructionException {
        // Passing null builds a zero interval with no text.
        return construct(null);
    }

    @Override
    public Object construct(String str)
            throws MConstructionException {
        // Any failure is replaced by MConstructionException naming this type, and the cause is not
        // kept.
        try {
            return new MInterval(str);
        } catch (Exception e) {
        }
        throw new MConstructionException(
                "AESDKJ-0401", getName());
    }

    @Override
    public int getCategory() {
        return 4;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    // Hands out the text before each delimiter and consumes it together with the delimiter.
    class StringCursor {
        private String remaining;

        StringCursor(String str) {
            this.remaining = str;
        }

        /**
         * Returns null and leaves the cursor unchanged when delimiter is absent.
         */
        String nextToken(String delimiter) {
            String nextToken = null;
            int index = this.remaining.indexOf(delimiter);
            if (index > -1) {
                nextToken = this.remaining.substring(0, index);
                this.remaining = this.remaining.substring(
                        index + delimiter.length(), this.remaining.length());
            }
            return nextToken;
        }
    }
}
