package com.tibco.pof.pool.config;

import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.runtime.pool.ConnectionFactory;

/**
 * Client side configuration entity for creating a connection factory. This should be 
 * implemented by all Connection Factories that will be configured for ConnectionPools
 * 
 */
public interface ConnectionFactoryConfig extends MutableEntity {
    /**
     * Creates the Connection Factory 
     */
    ConnectionFactory getConnectionFactory();
}
