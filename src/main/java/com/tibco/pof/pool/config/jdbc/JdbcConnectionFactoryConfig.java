/*
 * Holds the driver, source URL, login and password for a JDBC pool and turns them into a
 * JdbcConnectionFactory on first request. The setters or the four-argument constructor fill the
 * fields. getConnectionFactory then builds the factory once, names it after this config, and
 * caches it in the inherited m_connectionFactory.
 */
package com.tibco.pof.pool.config.jdbc;

import com.tibco.pof.pool.config.AbstractConnectionFactoryConfig;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.jdbc.JdbcConnectionFactory;

public class JdbcConnectionFactoryConfig extends AbstractConnectionFactoryConfig
{
    protected String m_dbDriver = null;
    protected String m_dbSource = null;
    protected String m_dbLogin = null;
    protected String m_dbPassword = null;

    public JdbcConnectionFactoryConfig()
    {
    }
    
    public JdbcConnectionFactoryConfig(String dbDriver, String dbSource, String dbLogin, String dbPassword)
    {
	m_dbDriver = dbDriver;
	m_dbSource = dbSource;
	m_dbLogin = dbLogin;
	m_dbPassword = dbPassword;
    }
    
    public String getDriver()
    {
	return m_dbDriver;
    }
    
    public void setDriver(String dbDriver)
    {
	m_dbDriver = dbDriver;
    }
    
    public String getSourceURL()
    {
	return m_dbSource;
    }

    public void setSourceURL(String dbSource)
    {
	m_dbSource = dbSource;
    }

    public String getLogin()
    {
	return m_dbLogin;
    }

    public void setLogin(String dbLogin)
    {
	m_dbLogin = dbLogin;
    }

    public String getPassword()
    {
	return m_dbPassword;
    }
    
    public void setPassword(String dbPassword)
    {
	m_dbPassword = dbPassword;
    }
    
    /**
     * Creates the factory lazily. Once m_connectionFactory is set, later calls return it without
     * rereading the fields, so setter changes made afterwards do not reach it. The last
     * constructor argument is passed as null.
     */
    public ConnectionFactory getConnectionFactory()
    {
	if (m_connectionFactory == null)
	{   
	    m_connectionFactory = new JdbcConnectionFactory(m_dbDriver, m_dbSource, m_dbLogin, m_dbPassword, null);
	    ((JdbcConnectionFactory)m_connectionFactory).setName(getName());
	}
	return m_connectionFactory;
    }
}
