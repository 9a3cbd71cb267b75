/*
 * Stand-in (stubs/) for the maker's connection-pool library: the server behind a pool cannot be
 * reached. Unchecked, so an outage passes through code that only declares it.
 */
package com.tibco.runtime.pool;

public class ServerNotAvailableException extends RuntimeException {

    public ServerNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
