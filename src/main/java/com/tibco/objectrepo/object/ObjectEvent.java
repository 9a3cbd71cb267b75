package com.tibco.objectrepo.object;

import java.util.Calendar;
import java.util.Date;

/**
 * Event type codes run from 1 to 5. Any other code prints as "UNKNOWN EVENT".
 */
public class ObjectEvent {
	public static final int OBJECT_ADDED = 1;
	public static final int OBJECT_REMOVED = 2;
	public static final int OBJECT_CHANGED = 3;
	public static final int OBJECT_RENAMED = 4;
	public static final int OBJECT_PROPERTY_CHANGED = 5;
	
	/**
	 * Describe an object or object group event.
	 * @param uri the URI of the object affected.
	 * @param timestamp the time in milliseconds that this event occurred.
	 * @param type the event type. It is one of OBJECT_ADDED, OBJECT_REMOVED, OBJECT_CHANGED.
	 */
	public ObjectEvent(String uri, long timestamp, int type) {
		// This constructor accepts any type code, including OBJECT_RENAMED, but then oldUri stays
		// null.
		this.uri = uri;				
		this.time = timestamp;
		this.type = type;
	}
	
	/**
	 * Describe an object or object group event.
	 * @param uri the new URI of object which was renamed.
	 * @param oldUri the old URI.
	 * @param timestamp the time in milliseconds that this event occurred.
	 */
	public ObjectEvent(String oldUri, String uri, long timestamp) {
		// The old URI comes first, then the new URI. The type is always OBJECT_RENAMED.
		this.uri = uri;
		this.oldUri = oldUri;
		this.time = timestamp;
		this.type = OBJECT_RENAMED;
	}
	
	/**
	 * Return the URI of the object affected.
	 * @return the URI of the object affected.
	 */
	public String getURI() {
		return uri;
	}
	
	/**
	 * Return the old URI of the object for OBJECT_RENAMED type, otherwise, return null.
	 * @return the last URI of the object affected.
	 */
	public String getOldURI() {
		// oldUri is hidden for every type except OBJECT_RENAMED.
		return type == OBJECT_RENAMED ? oldUri : null;
	}
	
	/**
	 * Return the time in milliseconds that this event occured.
	 * @return the time in milliseconds that this event occured.
	 */
	public long getTime() {
		return time;
	}
	
	/**
	 * Return the type of the object change. It is one of OBJECT_ADDED, OBJECT_REMOVED, OBJECT_CHANGED.
	 * @return the type of the object change. It is one of OBJECT_ADDED, OBJECT_REMOVED, OBJECT_CHANGED.
	 */
	public int getType() {
		return type;
	}	
	
	/**
	 * Return the string description of this event.
	 * For debug purpose.
	 * @return the string description of this event.
	 */
	public String toString()
	{
		// 100 is only an initial capacity; the buffer grows as needed.
		StringBuffer sb = new StringBuffer(100);
		sb.append("EventType=" + getTypeAsString(type));
		sb.append("    ");
		sb.append("EventTime=");
		// time is always wrapped in a Date, so the "NEVER" branch is never taken from here.
		putTimeInBuf(new Date(time), sb);
		sb.append("    ");	
		// oldUri is not printed, even for rename events.
		sb.append("EventObject=" + uri);
		return sb.toString();
	}

	/**
	 * Return the string description of a given integer event type.
	 * @return the string description of a given integer event type.
	 */
	public static String getTypeAsString(int type)
	{
		switch (type)
		{
			case OBJECT_ADDED:
				return "ADDED";
			case OBJECT_REMOVED:
				// The labels differ from the constant names: REMOVED prints as "DELETED" and
				// CHANGED as "UPDATED".
				return "DELETED";
			case OBJECT_CHANGED:
				return "UPDATED";
			case OBJECT_RENAMED:
				return "RENAMED";
			case OBJECT_PROPERTY_CHANGED:
				return "PROPERTY CHANGED";
			default:
				return "UNKNOWN EVENT";
		}
	}
	
	/**
	 * Format and append this time to the given string buffer.
	 */
	public static void putTimeInBuf(Date time, StringBuffer sb)
	{
		if (null == time)
		{
			sb.append("NEVER");
		}
		else
		{
			// Fields are read in the default time zone and locale.
			Calendar cal = Calendar.getInstance();
			cal.setTime(time);
			// Calendar.MONTH is zero-based
			putIntInBuf(sb, cal.get(Calendar.MONTH) + 1, 2);
			sb.append('/');
			putIntInBuf(sb, cal.get(Calendar.DAY_OF_MONTH), 2);
			sb.append('/');
			// A width of 2 keeps only the last two digits of the year, so 1234 prints as "34".
			putIntInBuf(sb, cal.get(Calendar.YEAR), 2);
			sb.append(' ');
			putIntInBuf(sb, cal.get(Calendar.HOUR_OF_DAY), 2);
			sb.append(':');
			putIntInBuf(sb, cal.get(Calendar.MINUTE), 2);
			sb.append(':');
			putIntInBuf(sb, cal.get(Calendar.SECOND), 2);
		}
	}
	
	/**
	 * Writes i right-aligned and zero-padded into exactly maxLength characters. Digits that do not
	 * fit are dropped from the left: 7 gives "07" and 123 gives "23". A negative i gives
	 * characters that are not digits.
	 */
	public static void putIntInBuf(StringBuffer sb, int i, int maxLength)
	{
   		// NOTE ASSUMPTIONS: positive only and small number of digits.
		int index = sb.length(); 
		int newLength = index + maxLength;
		sb.setLength(newLength);
		for (int j = newLength - 1; j >= index; --j)
		{
			sb.setCharAt(j, (char) ('0' + (i % 10)));
			i /= 10;
		}
	}		

	private int type;	
	private String uri;
	private String oldUri;
	private long   time;	
}
