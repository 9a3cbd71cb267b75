// Stand-in for the maker's name mangler: turns any string into a valid XML name and back. A
// character that may not stand at its place, and an underscore that would read as an escape, is
// written as _xHHHH_ (its UTF-16 code in hex).
package com.tibco.xml.util;

public class NameMangler {

    public static String mangle(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = null;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = i == 0 ? isNameStart(c) : isNameChar(c);
            if (ok && c == '_' && isEscape(name, i)) {
                ok = false;
            }
            if (!ok && sb == null) {
                sb = new StringBuilder(name.length() + 8).append(name, 0, i);
            }
            if (sb != null) {
                if (ok) {
                    sb.append(c);
                } else {
                    sb.append("_x").append(String.format("%04X", (int) c)).append('_');
                }
            }
        }
        return sb == null ? name : sb.toString();
    }

    public static String unmangle(String name) {
        if (name == null || name.indexOf("_x") < 0) {
            return name;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '_' && isEscape(name, i)) {
                sb.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                sb.append(name.charAt(i));
            }
        }
        return sb.toString();
    }

    /** True when "_xHHHH_" starts at index i. */
    private static boolean isEscape(String s, int i) {
        if (i + 7 > s.length() || s.charAt(i + 1) != 'x' || s.charAt(i + 6) != '_') {
            return false;
        }
        for (int k = i + 2; k < i + 6; k++) {
            if (Character.digit(s.charAt(k), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNameStart(char c) {
        return c == '_' || Character.isLetter(c);
    }

    private static boolean isNameChar(char c) {
        return isNameStart(c) || Character.isDigit(c) || c == '-' || c == '.';
    }
}
