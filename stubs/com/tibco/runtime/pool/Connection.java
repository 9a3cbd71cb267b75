/*
 * Stand-in (stubs/) for the maker's connection-pool library: one pooled connection, wrapping the
 * client library's own connection object (a java.sql.Connection or a directory-server connection).
 */
package com.tibco.runtime.pool;

public interface Connection {

    /** The wrapped client connection. */
    Object getHandle();

    /** Checks that the server still answers on this connection. */
    void test() throws ServerNotAvailableException;

    ConnectionFactory getConnectionFactory();
}
