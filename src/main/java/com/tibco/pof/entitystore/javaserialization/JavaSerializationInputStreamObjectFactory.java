/*
 * Applies a transaction's stream notifications to the store's URI-to-bytes map handed in by the
 * constructor. Create and update both drain the notification's input stream into a byte array and
 * put it under the relative URI, replacing any earlier content; delete removes that URI.
 */
package com.tibco.pof.entitystore.javaserialization;

import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entitystore.AbstractInputStreamObjectFactory;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.notification.CreateNotification;
import com.tibco.pof.notification.DeleteNotification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.UpdateNotification;
import com.tibco.pof.notification.impl.CreateInputStreamNotificationImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class JavaSerializationInputStreamObjectFactory extends AbstractInputStreamObjectFactory{
	Map mByteArrays = null;
	
	public JavaSerializationInputStreamObjectFactory(EntityStore store, TransactionNotification transaction, Map byteArrays, MutableDomain backupDomain) {
		super(store, transaction, backupDomain);
		mByteArrays = byteArrays;
	}

	public String getLogCategory() {
		return JavaSerializationEntityStore.CATEGORY_JSES;
	}

	/**
	 * Reads in chunks of at most 2048 bytes until read returns -1, so a 5000-byte stream might
	 * arrive as 2048, 2048 and 904; the stream is closed once fully read, and an IOException
	 * becomes an EntityStoreException.
	 */
	private byte[] getByteArray(InputStream in) {
		byte[] buf = new byte[2048];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			while (true) {
				int readCount = in.read(buf);
				if (readCount == -1)
					break;
				bos.write(buf, 0, readCount);
			}
			in.close();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new EntityStoreException(getLogCategory(), e);
		}
	}
	
	public void create(CreateNotification createNotification)
			throws EntityStoreException {
		// Create and update both require the notification to be a
		// CreateInputStreamNotificationImpl to reach its stream.
		mByteArrays.put(createNotification.getRelativeURI(), getByteArray(((CreateInputStreamNotificationImpl)createNotification).getInputStream()));
	}

	public void update(UpdateNotification updateNotification)
			throws EntityStoreException {
		mByteArrays.put(updateNotification.getRelativeURI(), getByteArray(((CreateInputStreamNotificationImpl)updateNotification).getInputStream()));
	}

	public void delete(DeleteNotification deleteNotification)
			throws EntityStoreException {
		// Removing a URI that is not present leaves the map unchanged.
		mByteArrays.remove(deleteNotification.getRelativeURI());
	}

}
