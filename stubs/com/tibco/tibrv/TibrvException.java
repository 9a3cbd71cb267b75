// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/** Error of the bus client; {@link #error} holds the error code. */
public class TibrvException extends Exception {
    public static final int INVALID_ARG = 1, NOT_FOUND = 2, ARG_CONFLICT = 3, INVALID_TRANSPORT = 4,
            INVALID_QUEUE = 5, DAEMON_NOT_CONNECTED = 6, TIMEOUT = 50;

    public int error;
    public Throwable internal;

    public TibrvException(String message) {
        this(message, INVALID_ARG);
    }

    public TibrvException(String message, int error) {
        super(message);
        this.error = error;
    }

    public TibrvException(String message, Throwable cause) {
        super(message, cause);
        this.internal = cause;
        this.error = DAEMON_NOT_CONNECTED;
    }
}
