/*
 * Stand-in (stubs/) for the maker's crypto helpers: clears secrets from memory.
 */
package com.tibco.security.util;

import java.util.Arrays;

public class TibcryptUtil {

    /** Overwrites the characters with zeros. */
    public static void wipe(char[] secret) {
        if (secret != null) {
            Arrays.fill(secret, '\0');
        }
    }
}
