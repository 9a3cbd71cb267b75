package com.tibco.pof.authorization;

/**
 * An exception thrown for a {@link Group} authorization error.
 *
 */
public class GroupAuthorizationException extends Exception {

    /**
     * Construct an exception object with a descriptive string.
     *
     * @param s the descriptive string
     */
    public  GroupAuthorizationException(String s) {
        // The string becomes the message; no cause is attached.
        super(s);
    }
}
