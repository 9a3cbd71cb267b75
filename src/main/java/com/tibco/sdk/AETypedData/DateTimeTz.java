package com.tibco.sdk.AETypedData;

import com.tibco.sdk.MException;
import com.tibco.sdk.tools.DateTimeParser;

import java.util.Date;
import java.util.TimeZone;

/**
 * The class DateTimeTz
 * <p>
 * This class represents data objects of type <i>dateTime.tz</i>. It is a dervative of the class <i>java.util.date</i> and as such contains a time value with elapsed
 * milliseconds since January 1, 1970. However, this class is unique in that it also contains information about the timezone. While the primary methods of this class
 * are bestowed upon it by inheritance from the class java.util.date this class has the additional methods of <i>getTimeZone()</i> and <i>setTimeZone()</i>.
 * 
 * @see java.util.Date
 * @see java.util.TimeZone
 */

public class DateTimeTz extends Date {

	/**
	 * Can be null if null is passed to the constructor or to setTimeZone.
	 */
	TimeZone	m_timezone;

	/**
	 * Allocates a DateTimeTz object that represents the current date/time in the default timezone.
	 * <p>
	 */
	public DateTimeTz() {
		super();
		// The zone is taken once at construction, so later changes to the JVM default do not
		// affect this object.
		m_timezone = TimeZone.getDefault();
	}

	/**
	 * Allocates a Datetimetz object and initializes it to represent the specified number of milliseconds since January 1, 1970.
	 * 
	 * @param date
	 *            number of milliseconds since January 1, 1970.
	 * @param timezone
	 *            java.util.TimeZone object containing the timezone information to be used with this date object.
	 */
	public DateTimeTz(long date, TimeZone timezone) {
		super(date);
		m_timezone = timezone;
	}

	/**
	 * Gets the <i>java.util.TimeZone</i> object that coresponds to this DateTimeTz object.
	 * <p>
	 * 
	 * @return the <i>java.util.TimeZone</i> object that coresponds to this DateTimeTz object.
	 */
	public TimeZone getTimeZone() {
		return m_timezone;
	}

	/**
	 * Sets the <i>java.util.TimeZone</i> object that coresponds to this DateTimeTz object.
	 * <p>
	 * 
	 * @param tz
	 *            The<i>java.util.TimeZone</i> object of interest.
	 */
	public void setTimeZone(TimeZone tz) {
		m_timezone = tz;
	}

	/**
	 * Constructs and instance of the class.
	 * <p>
	 * This method is of little value in most cases since the return value will always be NULL.
	 * 
	 * @return Always NULL.
	 */
	public Object construct() {
		// This always returns null, unlike the construct methods of the DataType classes.
		return null;
	}

	/**
	 * Constructs and instance of the class by parsing the specified string.
	 * 
	 * @return New instance of DateTimeTz object
	 */
	public Object construct(String value) throws MException {
		try {
			return DateTimeParser.parseDateTimeTz(value);
		}

		catch (Exception e) {
			// Only the message of a parse failure is kept; the original exception is not chained.
			throw new MException(e.getMessage());
		}

	}

	/**
	 * Generates a String representation of the DateTimeTz object.
	 * 
	 * @return the dateTime.tz string representation of this object
	 */
	public String toString() {
		// Formatting goes through DataTypeParser rules for dateTime.tz, so toString differs from
		// Date.toString().
		return DateTimeParser.toDateTimeTzString(this, DataTypes.dateTime_tz_type);
	}

	/**
	 * The category for the dateTimeTz data type.
	 */
	public final int getCategory() {
		// This matches the value DataType.getCategory() returns for the "dateTime.tz" name.
		return 15;
	}

}
