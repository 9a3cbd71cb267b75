package com.tibco.pof.entitystore.db;

import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entitystore.AbstractInputStreamObjectFactory;
import com.tibco.pof.notification.CreateNotification;
import com.tibco.pof.notification.DeleteNotification;
import com.tibco.pof.notification.Notification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.UpdateNotification;
import com.tibco.pof.notification.impl.CreateInputStreamNotificationImpl;
import com.tibco.pof.notification.impl.UpdateInputStreamNotificationImpl;
import com.tibco.runtime.pool.jdbc.JdbcConnection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 *
 * DBInputStreamObjectFactory is the input stream object factory
 * which defines how the data will be saved to JDBC.
 */
public class DBInputStreamObjectFactory extends AbstractInputStreamObjectFactory {

	DBEntityStore mDBStore;
	public String mTableName = null;

	DBEntityTransaction mDBTransaction;

	/**
	 * The constant identifying the default database table in which the InputStreams are stored.
	 */
	public static final String TIB_DB_INPUTSTREAM_TABLE = "_InputStreams";

	public DBInputStreamObjectFactory(DBEntityStore store, TransactionNotification notify, MutableDomain domain) {
		super(store, notify, domain);
		mDBStore = store;
		// The table name is the domain prefix plus the suffix, e.g. prefix "Dom" gives
		// "Dom_InputStreams".
		mTableName = mDBStore.mDomainPrefix+TIB_DB_INPUTSTREAM_TABLE;
		// The notification must be a DBEntityTransaction, or this cast throws ClassCastException.
		mDBTransaction = (DBEntityTransaction)notify;
	}

	public String getLogCategory() {
		return "DBEntityStore";
	}

	/**
	 * Inserts, updates or deletes the stored input stream for the given notification.
	 *
	 * @param notify the notification describing the change
	 * @param inStream the stream to store, or <code>null</code> for deletes
	 * @throws EntityStoreException Thrown if the database operation fails.
	 */
	public void helper(final Notification notify, InputStream inStream) throws EntityStoreException {
		JdbcConnection connection = null;
		// Uses the transaction's current connection, so stream changes go through the same
		// connection as the other updates.
		connection = mDBTransaction.getConnection();

		try {
			String uniqueID = notify.getRelativeURI();
			// Size stays 0 for deletes and for any notification that is not an input stream create
			// or update.
			long size =0;
			if (notify instanceof CreateInputStreamNotificationImpl) {
				if (inStream == null)
					throw new IllegalArgumentException("Cannot set a null inputstream");
				size = ((CreateInputStreamNotificationImpl)notify).getSize();
			}
			if (notify instanceof UpdateInputStreamNotificationImpl) {
				if (inStream == null)
					throw new IllegalArgumentException("Cannot set a null inputstream");	
				size = ((UpdateInputStreamNotificationImpl)notify).getSize();
			}

			if (notify instanceof CreateNotification) {

				// The row may already exist, so a create turns into an update instead of a
				// duplicate insert.
				if (mDBStore.mInputStreamsAndDB.isUniqueIdExists(connection, uniqueID)) {	
					// Corresponding Insert has occurred, do an update.
					mDBStore.mInputStreamsAndDB.updateStream(connection, uniqueID, inStream, size);

				} else {
					// corresponding insert has not occurred yet, so do an insert.
					mDBStore.mInputStreamsAndDB.insertStream(connection, uniqueID, inStream, size);
				}
			} else if (notify instanceof UpdateNotification) {
				mDBStore.mInputStreamsAndDB.updateStream(connection, uniqueID, inStream, size);


			} else if (notify instanceof DeleteNotification) {
				mDBStore.mInputStreamsAndDB.deleteStream(connection, uniqueID);
			}

		} catch (IOException e) {
			throw new EntityStoreException(getLogCategory(),e);
		} catch (SQLException e) {
			mDBStore.getConnectionPool().markServerDownIfRequired(e, connection);			
			throw new EntityStoreException(getLogCategory(),e);
		} 

	}

	/**
	 * @see AbstractInputStreamObjectFactory#create
	 */
	public void create(CreateNotification notify) throws EntityStoreException {
		try {
			// Any failure on the first stream triggers a retry with the second stream.
			helper(notify, ((CreateInputStreamNotificationImpl)notify).getInputStream() );
		} catch (Exception eret) {
			try {
				helper(notify, ((CreateInputStreamNotificationImpl)notify).getInputStreamCopy() );
			} catch (IOException eret1) {
				// helper turns IOException into EntityStoreException, so an IOException here can
				// only come from getInputStreamCopy. In that case the first failure is reported.
				// Other retry failures propagate unchanged.
				if (eret instanceof EntityStoreException)
					throw (EntityStoreException)eret;
				throw new EntityStoreException(getLogCategory(),eret);
			}
		}

	}

	/**
	 * @see AbstractInputStreamObjectFactory#update(UpdateNotification)
	 */
	public void update(UpdateNotification notify) throws EntityStoreException {
		try {
			// Same retry rule as create: an IOException from the second stream reports the first
			// failure.
			helper(notify, ((UpdateInputStreamNotificationImpl)notify).getInputStream() );
		} catch (Exception eret) {
			try {
				helper(notify, ((UpdateInputStreamNotificationImpl)notify).getInputStreamCopy() );
			} catch (IOException eret1) {
				if (eret instanceof EntityStoreException)
					throw (EntityStoreException)eret;
				throw new EntityStoreException(getLogCategory(),eret);

			}
		}
	}

	/**
	 * @see AbstractInputStreamObjectFactory#delete(DeleteNotification)
	 */
	public void delete(DeleteNotification notify) throws EntityStoreException {
		// Deletes need no stream; null passes helper's checks because it is not a create or update
		// stream notification.
		helper(notify, null) ;
	}

}
