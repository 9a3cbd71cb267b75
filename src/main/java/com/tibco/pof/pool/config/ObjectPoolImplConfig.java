package com.tibco.pof.pool.config;

import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.runtime.pool.ServerNotAvailableException;

/**
 * Configuration of a pool that maintains a cache of unused objects
 * 
 */
public abstract class ObjectPoolImplConfig extends AbstractLogicalEntity {

    /**
     * Defaults: expiry 0, min 0, max 100. No check keeps min at or below max, or values
     * non-negative.
     */
    protected long m_expiryInterval = 0;
    protected int m_minSize = 0;
    protected int m_maxSize = 100;

    public ObjectPoolImplConfig() {
        super();
    }

    /**
     * Create pool w/ min and max connections and expire interval
     * @param minSize
     * @param maxSize
     * @param expiryInterval
     * @throws ServerNotAvailableException
     */
    public ObjectPoolImplConfig(int minSize, int maxSize, long expiryInterval) throws ServerNotAvailableException {
        // Chains through the no-arg constructor so base entity setup runs before the sizes are
        // assigned.
        this();        
        m_minSize = minSize;
        m_maxSize = maxSize;
        m_expiryInterval = expiryInterval;
    }

    /**
     * @return the expiry interval
     */
    public long getExpiryInterval() {
        return m_expiryInterval;
    }

    /**
     * @param expiryInterval the expiry interval to set
     */
    public void setExpiryInterval(long expiryInterval) {
        m_expiryInterval = expiryInterval;
    }
    
    /**
     * All variants of an object pool have fixed entity type
     */
    @Override
    public Class getEntityType() {
        return ObjectPoolImplConfig.class;
    }

    /**
     * @return the m_minSize
     */
    public int getMinSize() {
        return m_minSize;
    }

    /**
     * @param minSize the minSize to set
     */
    public void setMinSize(int minSize) {
        m_minSize = minSize;
    }

    /**
     * @return the m_maxSize
     */
    public int getMaxSize() {
        return m_maxSize;
    }

    /**
     * @param maxSize the maxSize to set
     */
    public void setMaxSize(int maxSize) {
        m_maxSize = maxSize;
    }

    /**
     * Empty override. It drops any inherited finalize behaviour for all pool configs.
     */
    @Override
    public synchronized void finalize() {
    }
}
