/*
 * Stand-in (stubs/) for the maker's installer log: only the members that the tree calls. Entries
 * go to java.util.logging.
 */
package com.tibco.administrator.wizard;

import java.util.logging.Level;

public class Logger {

    public static final int ERROR = 1;

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(Logger.class.getName());

    public static void enter(int level, Throwable t) {
        LOG.log(level == ERROR ? Level.SEVERE : Level.INFO, String.valueOf(t), t);
    }
}
