/*
 * Delegates to Log.stackTraceAsString to render a throwable's stack trace as one string.
 */
package com.tibco.objectrepo.util;

import com.tibco.infra.tools.log.Log;

/**
 * Log helpers of the object repository.
 */
public class Logger {
	public static String getExceptionStackTrace(Throwable t) {
		return Log.stackTraceAsString(t);
	}
}
