/*
 * Stand-in (stubs/) for the maker's version-number packing: a dotted version
 * "major.minor.maintenance.build" packed into one long, so versions compare as numbers.
 * Element 0 (major) and 1 (minor) take 12 bits each, 2 (maintenance) 16 bits, 3 (build) 24 bits.
 */
package com.tibco.util;

public class VersionNumber {

    private static final int[] BITS = {12, 12, 16, 24};
    private static final int[] SHIFT = {52, 40, 24, 0};

    /** Packs a dotted version; missing elements are 0, and each element is read up to its first non-digit. */
    public static long getVersionNumber(String version) {
        long packed = 0;
        if (version == null) return packed;
        String[] parts = version.trim().split("\\.");
        for (int i = 0; i < parts.length && i < BITS.length; i++) {
            String p = parts[i].trim();
            int end = 0;
            while (end < p.length() && Character.isDigit(p.charAt(end))) end++;
            int value = end == 0 ? 0 : Integer.parseInt(p.substring(0, end));
            packed = setElementVersionNumber(packed, i, value);
        }
        return packed;
    }

    /** The dotted form "a.b.c.d" of a packed version. */
    public static String getVersionNumber(long version) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < BITS.length; i++) {
            if (i > 0) sb.append('.');
            sb.append(getElementVersionNumber(version, i));
        }
        return sb.toString();
    }

    public static int getElementVersionNumber(long version, int element) {
        return (int) ((version >>> SHIFT[element]) & ((1L << BITS[element]) - 1));
    }

    public static long setElementVersionNumber(long version, int element, int value) {
        long mask = ((1L << BITS[element]) - 1) << SHIFT[element];
        return (version & ~mask) | (((long) value << SHIFT[element]) & mask);
    }
}
