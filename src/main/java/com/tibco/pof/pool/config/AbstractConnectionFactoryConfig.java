package com.tibco.pof.pool.config;

import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.runtime.pool.ConnectionFactory;

/**
 * Abstract implementation of ConnectionFactoryConfig
 * 
 */
public abstract class AbstractConnectionFactoryConfig extends AbstractLogicalEntity implements ConnectionFactoryConfig {

    protected transient ConnectionFactory m_connectionFactory = null;

    /**
     * Gets the connection factory 
     */
    abstract public ConnectionFactory getConnectionFactory();
    /** 
     * @return the type of this entity. Subclasses should leave as connection factory config
     */
    final public Class getEntityType() {
        // Final, so every subclass reports the interface type. This lets factories of any concrete
        // class be looked up under one type.
        return ConnectionFactoryConfig.class;
    }

}
