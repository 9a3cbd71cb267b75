/*
 * Stand-in (stubs/) for the maker's installer string helper: only the member that the tree calls.
 */
package com.tibco.administrator.wizard.util;

public class StringUtil {

    /** Replaces every occurrence of the literal from by to. */
    public static String replaceAll(String s, String from, String to) {
        if (s == null || from == null || from.length() == 0) return s;
        return s.replace(from, to);
    }
}
