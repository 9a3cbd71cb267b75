/*
 * Stand-in (stubs/) for the maker's connection-pool library: opens JDBC connections through
 * java.sql.DriverManager with the given driver class, URL, user, password and extra properties.
 */
package com.tibco.runtime.pool.jdbc;

import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.Connection;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class JdbcConnectionFactory implements ConnectionFactory {

    private final String mDriver;
    private final String mUrl;
    private final String mUser;
    private final String mPassword;
    private final Properties mProperties;
    private String mName;

    public JdbcConnectionFactory(String driver, String url, String user, String password, Properties properties) {
        mDriver = driver;
        mUrl = url;
        mUser = user;
        mPassword = password;
        mProperties = properties;
    }

    public void setName(String name) {
        mName = name;
    }

    public Connection allocate() throws AllocationException, ServerNotAvailableException {
        if (mDriver != null && mDriver.length() > 0) {
            try {
                Class.forName(mDriver);
            } catch (ClassNotFoundException e) {
                throw new AllocationException(this, e);
            }
        }
        Properties props = new Properties();
        if (mProperties != null) {
            props.putAll(mProperties);
        }
        if (mUser != null) {
            props.setProperty("user", mUser);
        }
        if (mPassword != null) {
            props.setProperty("password", mPassword);
        }
        try {
            return new JdbcConnection(this, DriverManager.getConnection(mUrl, props));
        } catch (SQLException e) {
            throw new ServerNotAvailableException("Cannot connect to " + mUrl + ": " + e.getMessage(), e);
        }
    }

    public void destroy(Connection connection) {
        try {
            ((java.sql.Connection) connection.getHandle()).close();
        } catch (SQLException | RuntimeException ignore) {
        }
    }

    public String toString() {
        return (mName != null ? mName + " " : "") + mUrl;
    }
}
