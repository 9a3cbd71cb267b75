/*
 * Runs one SQL query on a given JDBC connection and hands its rows to entity input streams. The
 * constructor creates a statement and executes the query, closing the statement again if the query
 * fails. next advances the cursor and closes the set once the rows run out or a SQL error occurs.
 * After closing, next and both stream getters throw IllegalArgumentException. The entities list
 * matters only as a flag, true when it is null or empty, that is passed to each stream.
 */
package com.tibco.pof.entitystore.db;

import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityResultSet;
import com.tibco.pof.entitystore.WrapperIOException;
import com.tibco.pof.entitystore.db.util.DatabaseUtils;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.jdbc.JdbcConnection;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Implements a result set of results exposed via an EntityInputStream
 */
public class DBEntityResultSet implements EntityResultSet {
    private ResultSet resultSet;

    private Statement statement;

    /**
     * Only whether this list is null or empty is used, as the flag given to the input streams.
     */
    private List entities;

    /**
     * Instantiates a new DBEntityResultSet and opens the underlying query
     * 
     * @throws SQLException
     */
    public DBEntityResultSet(final JdbcConnection connection,
                             final List mEntities,
                             final String querySQL,
                             final DBEntityStore store,
                             final EntityDomain domain,
                             final boolean pooled) throws SQLException, AllocationException, ServerNotAvailableException {
        this.store = store;
        this.domain = domain; 
        this.entities = mEntities;
        this.pooled = pooled;

        // A null connection is refused before any statement is created; the fields set above stay
        // assigned.
        if (connection == null) {
            throw new IllegalArgumentException("Connection must be specified.");
        }
        this.connection = connection;

        if (Logger.getLogger().isRoleActive("debugRole")) {
            Logger.getLogger().debug("debugRole", "DBEntityStore","Creating DBEntityResultSet "
                                                                                   + this
                                                                                   + " SQL: "
                                                                                   + querySQL,
                                     null);
        }

        // create statement
        statement = this.connection.createStatement();
        if (this.store.getLogger().isRoleActive("debugRole")) {
            this.store.getLogger().debug("debugRole", this.store.getLogCategory(),"DBEntityResultSet.constructor - allocated cursor "
                                                                                       + statement
                                                                                       + " from connection "
                                                                                       + this.connection
                                                                                       + " for sql "
                                                                                       + querySQL,
                                    null);
        }
        try {
            // If the query fails, the statement is closed and cleared and the original
            // SQLException is rethrown; the connection is left to the caller.
            resultSet = statement.executeQuery(querySQL);
        } catch (SQLException e) {
            try {
                statement.close();
            } catch (SQLException ignored) {
                // the query error is the one reported
            }
            // With statement null, checkIsValid reports false for this object.
            statement = null;
            throw e;
        }
        if (Logger.getLogger().isRoleActive("debugRole")) {
            Logger.getLogger().debug("debugRole", "DBEntityStore","DBEntityResultSet.constructor - allocated resultset "
                                                                                   + resultSet
                                                                                   + " for cursor "
                                                                                   + statement,
                                     null);
        }
    }

    @Override
    public void close() {
        // A non-null connection is the open flag: the result set and statement are released
        // through DatabaseUtils with the pooled flag and the store's pool, and clearing the fields
        // makes a second close do nothing.
        if (connection != null) {
            DatabaseUtils.releaseDBResources(new Object[] {resultSet, statement}, pooled, connection, store.getConnectionPool());
            connection = null;
            resultSet = null;
            statement = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the resources at garbage collection if the set was never closed; because close
        // checks the connection first, an earlier close makes this a no-op.
        close();
        super.finalize();
    }

    /**
     * Returns true while the connection, statement and result set are still open
     */
    boolean checkIsValid() {
        // All three are cleared together by close or only the statement by a failed query, so any
        // null means the set can no longer be read.
        if (connection == null || resultSet == null || statement == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean next() {
        if (!checkIsValid()) {
            throw new IllegalArgumentException("EntityResultSet is no longer valid: "
                                               + this);
        }

        try {
            // Reaching the end closes the set itself, so a further call to next throws
            // IllegalArgumentException instead of returning false again.
            boolean next = resultSet.next();
            if (!next) {
                // release all resources
                this.close();
            }

            return next;
        } catch (SQLException e) {
            // On a SQL error the pool may mark the server down. The set is then closed and the
            // error is reported to the caller.
            store.getConnectionPool().markServerDownIfRequired(e, connection);
            // The set is closed after the pool has seen the error, since close clears the
            // connection that markServerDownIfRequired needs.
            this.close();
            throw new IllegalStateException("EntityResultSet failed to fetch the next row: "
                                            + e.getMessage(), e);
        }
    }

    private JdbcConnection connection = null;
    private DBEntityStore store;
    private EntityDomain domain;
    private boolean pooled;

    /**
     * Returns an EntityInputStream reading from this result set
     */
    @Override
    public EntityInputStream getEntityInputStream() throws IOException {
        if (!checkIsValid()) {
            throw new IllegalArgumentException("EntityResultSet is no longer valid: "
                                               + this);
        }

        try {
            // The stream reads from this set's result set and connection, so it can only be used
            // until this set is closed.
            return new DBEntityInputStream(connection,
                                           resultSet,
                                           entities == null || entities.size() == 0,
                                           store,
                                           domain);
        } catch (SQLException e) {
            // Unlike next, a failure here reports the error to the pool but leaves the set open.
            store.getConnectionPool().markServerDownIfRequired(e, connection);
            throw new WrapperIOException("EntityResultSet", e);
        }
    }

    public EntityInputStream getSingleResultSetEntityInputStream() throws IOException {
        if (!checkIsValid()) {
            throw new IllegalArgumentException("EntityResultSet is no longer valid: "
                                               + this);
        }

        try {
            // Unlike getEntityInputStream, this one also passes this result set object itself to
            // the stream.
            return new DBSingleResultSetEntityInputStream(connection, 
                                                          this,
                                                          resultSet,
                                                          entities == null || entities.size() == 0,
                                                          store,
                                                          domain);
        } catch (SQLException e) {
            // As in getEntityInputStream, the pool sees the error and the set stays open.
            store.getConnectionPool().markServerDownIfRequired(e, connection);
            throw new WrapperIOException("EntityResultSet", e);
        }
    }
}
