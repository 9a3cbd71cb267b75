/*
 * Stand-in (stubs/) for the maker's connection-pool library: the settings side of a pool.
 */
package com.tibco.runtime.pool.impl;

import com.tibco.runtime.pool.ConnectionFactory;

public interface ConnectionPoolSetting {

    void setName(String name);

    void setConnectionFactory(ConnectionFactory factory);

    void setDefaultWaitTimeoutInterval(long millis);
}
