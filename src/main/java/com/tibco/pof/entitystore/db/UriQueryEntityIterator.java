/*
 * Turns the rows of an SQL query into relative entity URIs one at a time. The constructor runs the
 * query on the caller's connection and keeps the statement and result set open; each
 * resolveNextOne call advances one row and builds a URI from the parent column and either the name
 * or the id column. release closes the result set and statement and releases the connection, after
 * which the iterator holds none of them; on a failed query the constructor closes the statement
 * itself and throws an EntityStoreException.
 */
package com.tibco.pof.entitystore.db;

import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.db.util.DatabaseUtils;
import com.tibco.pof.util.AbstractLazyEntityIterator;
import com.tibco.runtime.pool.jdbc.JdbcConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class UriQueryEntityIterator extends AbstractLazyEntityIterator {
    private JdbcConnection connection = null;
    private Statement statement = null;
    private ResultSet resultSet = null;
    private DBEntityStore entityStore;
    private EntityDomain entityDomain;
    private Class entityClass;

    UriQueryEntityIterator(DBEntityStore store, EntityDomain domain, Class theClass, JdbcConnection conn, String sqlString) {
        try {
            entityStore = store;
            entityDomain = domain;
            entityClass = theClass;
            // The connection field is assigned only after the query succeeds: on failure the
            // caller releases the connection, and only the statement is closed here.
            statement = conn.createStatement();
            resultSet = statement.executeQuery(sqlString);
            connection = conn;           
        } catch (SQLException e) {
            entityStore.getConnectionPool().markServerDownIfRequired(e, conn);
            DatabaseUtils.releaseDBResources(new Object[] { statement }, false, conn, entityStore.getConnectionPool());
            // connection is still null at this point, so this call only runs super.release.
            release();
            throw new EntityStoreException(entityStore.getLogCategory(), e);
        }
    }

    @Override
    public void release() {
        super.release();
        if (this.connection != null) {
            // Passes true, since the connection was kept by this iterator after the query ran.
            DatabaseUtils.releaseDBResources(new Object[] { resultSet, statement }, true, connection, entityStore.getConnectionPool());
            this.connection = null;
            this.resultSet = null;
            this.statement = null;
        }
    }

    @Override
    protected Object resolveNextOne() {
        String objectUri = null;
        try {
            // When no row is left, objectUri stays null and null is returned.
            if (resultSet.next()) {
                // create the uri
                if (KeyByName.class.isAssignableFrom(entityClass)) {
                    objectUri = UriFactory.getRelativeURI(entityDomain, resultSet
                            .getString("mEntityStoreParent"), entityClass, resultSet
                            .getString("mName"));
                } else {
                    objectUri = UriFactory.getRelativeURI(entityDomain, resultSet
                            .getString("mEntityStoreParent"), entityClass, resultSet.getString("mID"));
                }
            }
            return objectUri;
        } catch (SQLException e) {
            entityStore.getConnectionPool().markServerDownIfRequired(e, connection);
            throw new EntityStoreException(entityStore.getLogCategory(), e);
        }
    }
}
