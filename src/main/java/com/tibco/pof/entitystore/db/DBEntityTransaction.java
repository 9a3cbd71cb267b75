package com.tibco.pof.entitystore.db;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entitystore.AbstractEntityTransaction;
import com.tibco.pof.entitystore.db.util.DatabaseTypes;
import com.tibco.pof.entitystore.db.util.DatabaseUtils;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.runtime.pool.jdbc.JdbcConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Class <code>DBEntityTransaction</code> extends the <code>AbstractEntityTransaction</code> base class to
 * provide the transaction model for updating data using JDBC.
 *
 */
public class DBEntityTransaction extends AbstractEntityTransaction
{

	/**
	 * The <code>DBEntityStore</code> class that initiated this transaction.
	 */
	private DBEntityStore store = null;



	/* Any and all objects create for the duration of this Transaction must be destroyed before
	 * this transaction is destroyed. */

	/*
	 * The following variables are JDBC Statments that can be cleared and reused from
	 * transaction to transaction.
	 */
	PreparedStatement mListStmt = null;
	/**
	 * These statements are prepared on the current connection. They are released and nulled
	 * together with it, so they never outlive the connection they were prepared on.
	 */
	PreparedStatement mListCleanupStmt = null;
	PreparedStatement mMapStmt = null;
	PreparedStatement mMapCleanupStmt = null;

    /*
     * The following variable is an optional identifier for the current session.
     */
    String mSessionID = null;

    /*
     * JDBC Connection for this transaction.
     */
    private JdbcConnection connection;

	/**
	 * Constructor.
	 *
	 * @param authContext Authentication information to be associated with this transaction.
	 * @param store The <code>DBEntityStore</code> monitoring the creation of the transaction.
	 * @param domain The <code>MutableDomain</code> to be monitored for this transaction.
	 */
	public DBEntityTransaction(AuthenticationContext authContext, DBEntityStore store, MutableDomain domain) {
		// The store is also kept here under its concrete type so the connection pool, SQL builders
		// and notifier can be reached without casting.
		super(store, authContext, domain);
		this.store = store;
        init();
	}

    /**
     * Private shared initializer method.
     */
    private void init() {
        if (getEntityStore().getLogger().isRoleActive("debugRole")) {
            getEntityStore().getLogger().debug("debugRole", "DBEntityStore",
                                               " ***  BEGIN TRANSACTION ID: " + getTransactionID(), null);
        }
    }

	/**
	 * Finalizer.
	 */
	public void finalize() {
        if (getEntityStore().getLogger().isRoleActive("debugRole")) {
            getEntityStore().getLogger().debug("debugRole", "DBEntityStore",
                                               " FINALIZE TRANSACTION" + getTransactionID(), null);
        }

		// Releases the connection and statements on garbage collection if destroy was never called
		// explicitly.
		destroy();
	}

    @Override
    protected void clear() {

        try {
            // release statements and connection
            DatabaseUtils.releaseDBResources(new Object[] {mListCleanupStmt,
                                                           mListStmt,
                                                           mMapCleanupStmt,
                                                           mMapStmt}, true,
                                            connection, store.getConnectionPool());

        } finally {
            // The fields are nulled even if the release throws. The next beginUpdate then checks
            // out a fresh connection instead of reusing one that may already be back in the pool.
            connection = null;
            mListCleanupStmt = null;
            mListStmt = null;
            mMapCleanupStmt = null;
            mMapStmt = null;
        }

        // Resources of this class are released before the base state is cleared.
        super.clear();
    }

    /**
	 * Destroy this transaction and free all data structures referenced by this transaction.
	 */
	public void destroy()
	{
		// Base cleanup runs first, then the JDBC resources are released. Nulling the fields
		// afterwards keeps a repeated call from handing the same statements back twice.
		super.destroy();

        try {
            // release statements and connection
            DatabaseUtils.releaseDBResources(new Object[] {mListCleanupStmt,
                                                           mListStmt,
                                                           mMapCleanupStmt,
                                                           mMapStmt}, true,
                                            connection, store.getConnectionPool());

        } finally {
            connection = null;
            mListCleanupStmt = null;
            mListStmt = null;
            mMapCleanupStmt = null;
            mMapStmt = null;
        }
    }


	/**
	 * Rolls back this transaction; performs a JDBC <code>rollback</code> on the connection
	 * if it is present and valid.
	 */
	public void rollback() {
		
		// A missing or invalid connection has nothing to undo, so only the base rollback runs. If
		// the JDBC rollback fails, the base rollback is not reached.
		if (connection !=null && connection.checkIsValid()) {
			try {
				((Connection)connection.getHandle()).rollback();
			} catch (SQLException e) {
				store.getConnectionPool().markServerDownIfRequired(e, connection);		    
				throw new EntityStoreException("EntityTransaction", e);
			}
		}
		super.rollback();
	}

    protected TransactionNotification waitForTransactionNotification() {
        return store.getTransactionNotifier().waitForTransactionNotification(this);
    }

    /**
	 * Begin the update.
     * @throws EntityStoreException 
	 */
	protected void beginUpdate() throws EntityStoreException {
		
		try {
            // The connection is checked out once per transaction and reused by every later update
            // until clear or destroy drops it.
            if (connection == null) {
                // check out the container connection
                connection = DatabaseUtils.getConnection(store);

                if (getLogger().isRoleActive("debugRole")) {
                    getLogger().debug("debugRole", 
                                      store.getLogCategory(), "DBEntityEntityTransaction.beginUpdate - " + 
                                      "retrieved connection " + connection, null);
                }
            }
            
            // begin transaction (except for PostgreSQL)
            if (!connection.getVendor().equals("PostgreSQL") &&
                connection.getAutoCommit()) {
                // PostgreSQL connections keep their autocommit setting, so each of their
                // statements may commit on its own.
                connection.setAutoCommit(false);
            }
		} catch (SQLException e) {
			store.getConnectionPool().markServerDownIfRequired(e, connection);
			
			throw new EntityStoreException("EntityTransaction", e);
		}
	}

	/**
	 * Get a reference to the JDBC <code>PreparedStatement</code> for List inserts and updates,
     * allocating and preparing it if necessary.
     *
	 * @return Returns a JDBC <code>PreparedStatement</code>.
	 * @throws SQLException Thrown if getting the statement causes an error.
	 */
	PreparedStatement getListStmt() throws SQLException {

        if (mListStmt == null) {
			// Prepared lazily once per connection. The locking choice is fixed when the statement
			// is first prepared, so a later change to disableLocking takes effect only after
			// clear. beginUpdate must have run first, or connection is null here.
			mListStmt = connection.prepareStatement(store.getListUpdateSQL(!getDisableLocking()));

            if (getLogger().isRoleActive("debugRole")) {
                getLogger().debug("debugRole",
                              store.getLogCategory(),
                              "DBEntityTransaction.getListStmt() - allocated cursor " + mListStmt, null);
            }
		}
		return mListStmt;
	}

	/**
	 * Returns a reference to the JDBC <code>PreparedStatement</code> for Map updates,
	 * allocating and preparing it if necessary.
	 *
	 * @return Returns a JDBC <code>PreparedStatement</code>.
     * @throws SQLException Thrown if getting the statement causes an error.
	 */
	PreparedStatement getMapStmt() throws SQLException {

        if (mMapStmt == null) {
            mMapStmt = connection.prepareStatement(store.getMapUpdateSQL(!getDisableLocking()));

            if (getLogger().isRoleActive("debugRole")) {
                getLogger().debug("debugRole",
                              store.getLogCategory(),
                              "DBEntityTransaction.getMapStmt() - allocated cursor " + mMapStmt, null);
            }
        }
        return mMapStmt;
	}

	/**
	 * Returns a reference to the JDBC <code>PreparedStatement</code> for Map cleanup,
	 * allocating and preparing it if necessary.
	 *
	 * @return Returns a JDBC <code>PreparedStatement</code>.
     * @throws SQLException Thrown if getting the statement causes an error.
	 */
	PreparedStatement getMapCleanupStmt() throws SQLException {

        if (mMapCleanupStmt == null) {
            mMapCleanupStmt = connection.prepareStatement(store.getMapCleanupSQL(!getDisableLocking()));

            if (getLogger().isRoleActive("debugRole")) {
                getLogger().debug("debugRole",
                              store.getLogCategory(),
                              "DBEntityTransaction.getMapCleanupStmt() - allocated cursor " + mMapCleanupStmt, null);
            }
        }
        return mMapCleanupStmt;
	}

    /**
	 * Returns a reference to the JDBC <code>PreparedStatement</code> for List cleanup,
	 * allocating and preparing it if necessary.
	 *
	 * @return Returns a JDBC <code>PreparedStatement</code>.
     * @throws SQLException Thrown if getting the statement causes an error.
	 */
	PreparedStatement getListCleanupStmt() throws SQLException {

        if (mListCleanupStmt == null) {
            mListCleanupStmt = connection.prepareStatement(store.getListCleanupSQL(!getDisableLocking()));

            if (getLogger().isRoleActive("debugRole")) {
                getLogger().debug("debugRole",
                              store.getLogCategory(),
                              "DBEntityTransaction.getListCleanupStmt() - allocated cursor " + mListCleanupStmt, null);
            }
        }
        return mListCleanupStmt;
	}

    JdbcConnection getConnection() {
        return connection;
    }

    /**
	 * Finish the update and log the fact.
	 *
	 * @param commit <code>true</code> if the transaction is to be committed.
	 * @throws EntityStoreException Thrown if ending the transaction is unsuccessful.
	 */
	protected void endUpdate(boolean commit) throws EntityStoreException {

		PreparedStatement updateStmt = null;
        try {
            if (connection != null) {
                // The commit number is recorded before the store info row is written, and reset to
                // 0 if any SQL step fails.
                int commitNum = store.getIdentityBefore(connection);
                setCommitNumber(commitNum);

                String tableType = store.getProperties().getProperty("DomainImplementation");
                String domainName = store.getProperties().getProperty("Domain");
                String tableName = DatabaseUtils.getTableName(store.mDomainPrefix,
                                                              store.mDomainName,
                                                              tableType);

                // The last-commit row is updated only when the store info table exists. Otherwise
                // only the commit below runs.
                if (store.isTableExists(connection, tableName, "")) {
                    // Update the last commit number of the domain in the store info table
                    String updateStoreInfoSQL = "update " + tableName;
                    // SQL Server
                    if (store.mDatabaseProductType == DatabaseTypes.MSSQL) {
                        updateStoreInfoSQL += " WITH (ROWLOCK) ";
                    }
                    updateStoreInfoSQL += " set LastCommitNumber = ? where mName = ?";

                    updateStmt = connection.prepareStatement(updateStoreInfoSQL);
                    if (getLogger().isRoleActive("debugRole")) {
                        getLogger().debug("debugRole",
                                      store.getLogCategory(),
                                      "DBEntityTransaction.endUpdate() - allocated cursor " + updateStmt, null);
                    }
                    updateStmt.setInt(1, commitNum);
                    updateStmt.setString(2, domainName);
                    updateStmt.executeUpdate();
                }

                //ensure a single commit if we have any database other than Postgre
                if (!connection.getAutoCommit())
                    ((Connection)connection.getHandle()).commit();
            }
        } catch (SQLException e) {
            setCommitNumber(0);

            try {
                store.getConnectionPool().markServerDownIfRequired(e, connection);
                                               
                throw new EntityStoreException("EntityTransaction", e);
            } finally {
                // Runs before the EntityStoreException leaves this method. If rollback itself
                // throws, its exception is the one that propagates.
                rollback();
            }
        } finally {
            // Autocommit is restored only when the update statement was prepared, that is, only
            // when the store info table existed.
            if (updateStmt != null) {

        	    // do not failover for autocommit issues
                if (connection.getVendor().equals("MySQL") ||
                    connection.getVendor().equals("PostgreSQL")) {
                    try {
                        if (!connection.getAutoCommit()) { 
                            // always setting auto-commit is just in case we decide to reuse the connection after commit 
                            connection.setAutoCommit(true);
                        }
                    } catch (Exception ignore) {
                    }
                }

                DatabaseUtils.releaseDBResources(new Object[]{updateStmt}, false, connection, store.getConnectionPool());
            }
        }

        // Reached only when no SQL error occurred, because the catch always throws.
        super.endUpdate(commit);
    }

	protected void onUpdateException() {
        rollback();
    }

	/**
	 * Perform any input stream updates required for a DB Transaction.
	 * 
	 * @throws EntityStoreException Thrown if the input stream updates fail.
	 */
	protected void updateInputStreams() throws EntityStoreException {
	}

    // Method to return the session id, generated on first use.
	public String getSessionID() {
        // Generated on first call and then kept for the life of this transaction.
        if (mSessionID == null) {
            mSessionID = store.generateID();
        }
        return mSessionID;
	}
}
