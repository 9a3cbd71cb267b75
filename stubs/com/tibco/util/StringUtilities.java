/*
 * Stand-in (stubs/) for the maker's string helpers: only the members that the tree calls.
 */
package com.tibco.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtilities {

    /**
     * Splits s at every occurrence of the literal delim. Empty pieces are dropped, so a leading,
     * doubled or trailing delimiter adds nothing: "/a//b/" gives a and b (the memory file
     * factory's paths rely on this).
     */
    public static String[] split(String s, String delim) {
        List parts = new ArrayList();
        int from = 0;
        int at;
        while ((at = s.indexOf(delim, from)) >= 0) {
            if (at > from) parts.add(s.substring(from, at));
            from = at + delim.length();
        }
        if (from < s.length()) parts.add(s.substring(from));
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    /** Replaces every occurrence of the literal what by with. */
    public static String replace(String s, String what, String with) {
        if (s == null || what == null || what.length() == 0) return s;
        return s.replace(what, with);
    }
}
