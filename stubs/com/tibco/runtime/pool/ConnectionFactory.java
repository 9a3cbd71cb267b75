/*
 * Stand-in (stubs/) for the maker's connection-pool library: opens and closes the connections that a
 * pool hands out.
 */
package com.tibco.runtime.pool;

public interface ConnectionFactory {

    /** Opens a new connection; a server that cannot be reached gives ServerNotAvailableException. */
    Connection allocate() throws AllocationException, ServerNotAvailableException;

    /** Closes the connection; failures are ignored. */
    void destroy(Connection connection);
}
