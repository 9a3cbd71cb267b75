/*
 * Stand-in (stubs/) for the maker's connection-pool library: a connection or search-parameter test
 * failed. The message is the message id followed by its arguments.
 */
package com.tibco.runtime.pool;

public class ConnectionTestException extends Exception {

    public ConnectionTestException(String msgId, Object[] args) {
        super(format(msgId, args));
    }

    private static String format(String msgId, Object[] args) {
        StringBuilder sb = new StringBuilder(String.valueOf(msgId));
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                sb.append(i == 0 ? ": " : ", ").append(args[i]);
            }
        }
        return sb.toString();
    }
}
