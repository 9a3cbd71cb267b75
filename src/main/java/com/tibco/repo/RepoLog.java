/*
 * Static facade over the standard Log: verbose goes to debug, warning goes to warn, and info and
 * error keep their levels.
 */
package com.tibco.repo;

import com.tibco.infra.tools.log.Log;

/**
 * Repository log: writes through the standard log of infra.tools.log, verbose output going to
 * the debug level.
 */
public class RepoLog {
    public static void verbose(String msg) {
        Log.debug(msg);
    }

    public static void info(String msg) {
        Log.info(msg);
    }

    public static void warning(String msg) {
        Log.warn(msg);
    }

    public static void error(String msg) {
        Log.error(msg);
    }

    /** level is one of the Log.LOG_LEVEL_* names ("debug", "info", "warn", "error"). */
    public static boolean isEnabled(String level) {
        // The level string is not checked here; it goes unchanged to the standard log's own test.
        return Log.getStandardLog().isEnabled(level);
    }
}
