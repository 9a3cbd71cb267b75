/*
 * Stand-in (stubs/) for the maker's connection-pool library: a pooled JDBC connection. The handle is
 * the java.sql.Connection; getVendor is the database product name as the driver reports it.
 */
package com.tibco.runtime.pool.jdbc;

import com.tibco.runtime.pool.Connection;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class JdbcConnection implements Connection {

    private final ConnectionFactory mFactory;
    private final java.sql.Connection mConnection;
    private String mVendor;

    public JdbcConnection(ConnectionFactory factory, java.sql.Connection connection) {
        mFactory = factory;
        mConnection = connection;
    }

    public Object getHandle() {
        return mConnection;
    }

    public ConnectionFactory getConnectionFactory() {
        return mFactory;
    }

    public String getVendor() throws ServerNotAvailableException {
        if (mVendor == null) {
            try {
                mVendor = mConnection.getMetaData().getDatabaseProductName();
            } catch (SQLException e) {
                throw new ServerNotAvailableException("Cannot read the database product name", e);
            }
        }
        return mVendor;
    }

    public Statement createStatement() throws SQLException {
        return mConnection.createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return mConnection.prepareStatement(sql);
    }

    /** Commits the connection's work; with autocommit on, each statement was committed already. */
    public void commit() throws SQLException {
        if (!mConnection.getAutoCommit())
            mConnection.commit();
    }

    public boolean getAutoCommit() throws SQLException {
        return mConnection.getAutoCommit();
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        mConnection.setAutoCommit(autoCommit);
    }

    /** Asks the driver whether the connection still works (within 5 seconds). */
    public void test() throws ServerNotAvailableException {
        boolean valid;
        try {
            valid = !mConnection.isClosed() && mConnection.isValid(5);
        } catch (SQLException e) {
            throw new ServerNotAvailableException("Database connection failed its test", e);
        }
        if (!valid) {
            throw new ServerNotAvailableException("Database connection failed its test", null);
        }
    }

    /** True while the connection is open. */
    public boolean checkIsValid() {
        try {
            return !mConnection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /** Unlocks a connection of a vendor-licensed driver; the drivers used here need nothing. */
    public static void unlockMerantConnection(java.sql.Connection connection, String driver) {
    }

    public String toString() {
        return "JdbcConnection[" + mConnection + "]";
    }
}
