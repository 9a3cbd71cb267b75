/*
 * Stand-in (stubs/) for the maker's connection-pool library: a pool of connections of one factory.
 */
package com.tibco.runtime.pool;

import com.tibco.sdk.tools.MTrace;

public interface ConnectionPool {

    /** Hands out an idle connection or opens one, waiting up to the default wait timeout when full. */
    Connection getConnection() throws AllocationException, ServerNotAvailableException;

    /** Tries getConnection up to numRetry times, each waiting up to connWaitMillis, sleeping retryWaitMillis between. */
    Connection getConnectionWithRetry(int numRetry, int connWaitMillis, int retryWaitMillis)
            throws AllocationException, ServerNotAvailableException;

    /** Gives a connection back for reuse. */
    void returnObject(Object connection);

    /** Closes a connection and drops it from the pool. */
    void removeConnection(Object connection);

    /**
     * Called after an error on a connection: when the connection no longer answers, it is closed,
     * the idle connections are dropped and the server counts as down for the reconnect interval.
     */
    void markServerDownIfRequired(Throwable error, Object connection);

    ConnectionFactory getConnectionFactory();

    int getMinSize();

    void setMinSize(int size);

    int getMaxSize();

    void setMaxSize(int size);

    long getExpiryInterval();

    void setExpiryInterval(long millis);

    long getServerReconnectInterval();

    void setServerReconnectInterval(long millis);

    long getServerPingInterval();

    void setServerPingInterval(long millis);

    void setDefaultWaitTimeoutInterval(long millis);

    void setLogger(MTrace logger);
}
