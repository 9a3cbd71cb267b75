/*
 * Integer constants STATUS_0 to STATUS_10, declared out of numeric order, plus getStatus, through
 * which an implementer reports its current code.
 */
package com.tibco.sdk;

public interface StatusCodes {

	public static final int STATUS_0 = 0;

	public static final int STATUS_1 = 1;

	public static final int STATUS_10 = 10;

	public static final int STATUS_2 = 2;

	public static final int STATUS_3 = 3;

	public static final int STATUS_4 = 4;

	public static final int STATUS_5 = 5;

	public static final int STATUS_6 = 6;

	public static final int STATUS_7 = 7;

	public static final int STATUS_8 = 8;

	public static final int STATUS_9 = 9;

/**
 * Return the current status code.
 */

	public int getStatus();
}
