package com.tibco.pof.pool.config;

import com.tibco.pof.admindomain.Region;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.runtime.pool.ConnectionPool;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.impl.ConnectionPoolImpl;
import com.tibco.runtime.pool.impl.ConnectionPoolSetting;

/**
 * Configuration of a pool that maintains a cache of unused connections, removing excess on timeouts
 * 
 */
public class ConnectionPoolImplConfig extends ObjectPoolImplConfig implements MutableEntity {

    protected long m_serverReconnectInterval = 0;
    protected long m_serverPingInterval = 0;
    protected long m_serverWaitTimeoutInterval = 0;
    protected transient ConnectionPoolImpl m_poolImpl = null;

    public ConnectionPoolImplConfig() {
        super();
    }

    /**
     * Create pool w/ min and max connections and expire interval
     * @param minSize
     * @param maxSize
     * @param expiryInterval
     * @throws ServerNotAvailableException
     */
    public ConnectionPoolImplConfig(int minSize, int maxSize, long expiryInterval) throws ServerNotAvailableException {
        super(minSize, maxSize, expiryInterval);        
    }

    /**
     * Connection pool configs report the object pool config type
     */
    @Override
    public Class getEntityType() {
        // Deliberately reports the object pool type, not its own class, matching the base pool
        // config.
        return ObjectPoolImplConfig.class;
    }

    /**
     * @return the region
     */
    public Region getRegion() {
        return (Region) (getReference(Region.class));
    }

    /**
     * @param region the region to set
     */
    public void setRegion(Region region) {
        setReference(region);
    }
	
    /**
     * @return the server reconnection interval
     */
    public long getServerReconnectInterval() {
        return m_serverReconnectInterval;
    }

    /**
     * @param serverReconnectInterval the server reconnection interval
     */
    public void setServerReconnectInterval(long serverReconnectInterval) {
        m_serverReconnectInterval = serverReconnectInterval;
    }

    /**
     * @return the serverPingInterval
     */
    public long getServerPingInterval() {
        return m_serverPingInterval;
    }

    /**
     * @param serverPingInterval the serverPingInterval to set
     */
    public void setServerPingInterval(long serverPingInterval) {
        m_serverPingInterval = serverPingInterval;
    }

    /**
     * @return the m_serverWaitTimeoutInterval
     */
    public long getWaitTimeoutInterval() {
        return m_serverWaitTimeoutInterval;
    }

    /**
     * @param waitTimeoutInterval the waitTimeoutInterval to set
     */
    public void setWaitTimeoutInterval(long waitTimeoutInterval) {
        m_serverWaitTimeoutInterval = waitTimeoutInterval;
    }

    public ConnectionPoolSetting getConnectionPoolSetting() {
        // The cast holds because getConnectionPool only ever returns a ConnectionPoolImpl.
        return ((ConnectionPoolImpl) getConnectionPool());
    }

    public ConnectionPool getConnectionPool() {
        // The pool is built once and cached. Setter calls made afterwards, such as sizes,
        // intervals and the factory reference, do not reach the built pool. The field is
        // transient, so it is rebuilt after deserialization. No locking guards creation.
        if (m_poolImpl == null) {
            m_poolImpl = new ConnectionPoolImpl();
            m_poolImpl.setName(getName());
            m_poolImpl.setMinSize(m_minSize);
            m_poolImpl.setMaxSize(m_maxSize);
            m_poolImpl.setExpiryInterval(m_expiryInterval);
            m_poolImpl.setServerReconnectInterval(m_serverReconnectInterval);
            m_poolImpl.setServerPingInterval(m_serverPingInterval);
            m_poolImpl.setDefaultWaitTimeoutInterval(m_serverWaitTimeoutInterval);
            // Throws NullPointerException if no connection factory reference has been set.
            m_poolImpl.setConnectionFactory(getConnectionFactory().getConnectionFactory());
            m_poolImpl.setLogger(getLogger());
        }
        return m_poolImpl;
    }

    public ConnectionFactoryConfig getConnectionFactory() {
        return (ConnectionFactoryConfig) getReference(ConnectionFactoryConfig.class);
    }

    public void setConnectionFactory(ConnectionFactoryConfig connectionFactory) {
        setReference(connectionFactory);
    }
}
