/*
 * Stand-in (stubs/) for the maker's connection-pool library: a connection could not be had from a
 * factory or pool (for example the pool stayed full for the whole wait). Unchecked: callers pass it
 * on from methods that do not declare it.
 */
package com.tibco.runtime.pool;

public class AllocationException extends RuntimeException {

    public AllocationException(ConnectionFactory factory, Exception exception) {
        super("Cannot allocate a connection from " + factory
                + (exception != null ? ": " + exception.getMessage() : ""), exception);
    }
}
