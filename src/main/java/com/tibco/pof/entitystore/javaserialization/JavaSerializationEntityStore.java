/*
 * Holds every entity in memory, grouped into lists keyed by class name, and every stored byte
 * array keyed by its URI, and persists both maps plus a schema version to a single file. init must
 * run first: it records the file named in the properties and, when that file exists, replaces the
 * maps with the ones read from it. Each transaction from getEntityTransaction carries two
 * factories holding these same map objects, so their notifications change the store directly. All
 * lookups except getInputStreamURIs run under the store's lock.
 */
package com.tibco.pof.entitystore.javaserialization;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entitystore.AbstractEntityResultSet;
import com.tibco.pof.entitystore.AbstractEntityStore;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityResultSet;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityTransaction;
import com.tibco.pof.entitystore.ReflectionEntityInputStream;
import com.tibco.pof.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps all entities and byte arrays in memory and writes both maps as two serialized objects,
 * followed by the schema version number, to one file after each transaction.
 */
public class JavaSerializationEntityStore 
	extends AbstractEntityStore 
	implements EntityStore {
	
	public static final String LOG_CATEGORY = "JavaSerializationEntityStore";

	/**
	 * Lets getEntityInputStreams return an empty result set for a type with no list without
	 * allocating a new list.
	 */
	private static final List EMPTY_LIST = 
		Collections.unmodifiableList(new ArrayList(1));
	
	static final String CATEGORY_JSES = LOG_CATEGORY;
	
    /**
     * Set only by init; saveToFile and uninstall use it without a null check, so both require a
     * prior init.
     */
    private transient File storageFile = null;

	/**
	 * The name of the file to contain this persistence repository.
	 */
	public static final String JAVA_SERIALIZATION_FILE_NAME = "JAVA_SERIALIZATION_FILE_NAME";
	
	/**
	 * Maps an entity class name to a List of Entity objects; init swaps in a new map when the file
	 * exists, so factories built before init would keep the old one.
	 */
	transient HashMap mEntities = new HashMap();
	/**
	 * Maps a relative URI to the full byte content stored under it.
	 */
	transient HashMap mByteArrays = new HashMap();

	transient boolean mInitialized = false;

	/**
	 * The schema version of the domain kept in this file; 0 until the domain stamps it.
	 */
	transient int mSchemaVersionNumber = 0;
    
	/**
	 * Returns the storage file name; a null or empty property value fails with a RuntimeException
	 * instead of falling back to a default.
	 */
	public String getConfigurationURI(Properties props) {
		String retVal = props.getProperty(JAVA_SERIALIZATION_FILE_NAME);
		if (retVal == null || retVal.length() == 0)
			throw new RuntimeException("Missing required property " + JAVA_SERIALIZATION_FILE_NAME);
		return retVal;
	}
	
	public boolean isInitialized() {
		return mInitialized;
	}
	
	/**
	 * Reads the two maps and the schema version back in the same order saveToFile writes them; if the file does not exist
	 * both maps start empty.
	 */
	public synchronized void init(Properties props, AuthenticationContext userCtx, ClassLoader classLoader) {

		super.init(props, userCtx, classLoader);
		
		try {
			String fileName = props.getProperty(JAVA_SERIALIZATION_FILE_NAME);
			if (fileName == null || fileName.length() == 0)
				throw new IllegalArgumentException("Missing " + JAVA_SERIALIZATION_FILE_NAME + " in porperties file.");
			this.storageFile = new File(fileName);
			
			// Without a file the maps keep their empty initial values and the schema version stays
			// 0.
			if (this.storageFile.exists()) {
				FileInputStream fis = new FileInputStream(this.storageFile);
				ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
				// The file must hold two HashMaps and then an int in this order, or the cast or
				// read fails and is wrapped below.
				mEntities = (HashMap) ois.readObject();
				mByteArrays = (HashMap) ois.readObject(); 
				mSchemaVersionNumber = ois.readInt();
				ois.close();
				fis.close();
			}

			// Reached only when the file was read or absent; any exception leaves mInitialized
			// false and is rethrown as an EntityStoreException.
			mInitialized = true;
		} catch (Exception e) {
			throw new EntityStoreException(JavaSerializationEntityStore.CATEGORY_JSES, e);
		}

		
	}
	
	public int getCurrentSchemaVersionNumber() {
		return mSchemaVersionNumber;
	}

	/**
	 * Each change of the version rewrites the whole file, including both maps.
	 */
	public synchronized void setCurrentSchemaVersionNumber(int schemaVersionNumber) {
		mSchemaVersionNumber = schemaVersionNumber;
		saveToFile();
	}

    public void destroy() {
    	super.destroy();
    	mInitialized = false;
    }
   
    /**
     * Prints to standard output rather than the logger; byte arrays are decoded with the platform
     * default charset.
     */
    public void debug(String msg) {
    	System.out.println("===> About to debug:" + msg);
    	for (Iterator i = mEntities.keySet().iterator(); i.hasNext(); ) {
    		String key = (String)i.next();
    		List l = (List) mEntities.get(key);
    		System.out.println(key + ": " + l);
    	}
    	for (Iterator i = mByteArrays.keySet().iterator(); i.hasNext(); ){
    		String key = (String) i.next();
    		byte[] bytes = (byte[]) mByteArrays.get(key);
    		System.out.println(key + ": " + new String(bytes));
    	}
    	System.out.println("<=== Done debug");
    }
    
	/**
	 * Writes entities first, then byte arrays, then the schema version; init reads them in that order, so both must change
	 * together.
	 */
	protected void saveToFile() {
		
		OutputStream out = null;
		try {	
			String filePath = this.storageFile.getCanonicalPath();
			getLogger().debug("debugRole", LOG_CATEGORY, "Attempting to save to file "
					+ filePath, null);
			// The new contents go to a temporary file first, so the previous complete file stays
			// on disk until the new one is whole.
			File tmpFile = new File(filePath + ".tmp");
			// Clears a .tmp file left by an earlier save that stopped before the rename.
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			tmpFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(tmpFile, true);
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
			oos.writeObject(mEntities);
			oos.writeObject(mByteArrays);
			oos.writeInt(mSchemaVersionNumber);
			oos.flush();
			oos.close();
			fos.flush();
			fos.close();
			// If the first rename fails, the old file is deleted and the rename is tried once
			// more; if that also fails, the new contents stay in the .tmp file and an IOException
			// is raised and wrapped.
			if (!tmpFile.renameTo(this.storageFile)) {
				if (this.storageFile.exists()) {
					// Some platforms cannot rename over an existing file; the old copy is removed
					// only once the new one is complete.
					this.storageFile.delete();
				}
				if (!tmpFile.renameTo(this.storageFile))
					throw new IOException("Could not rename " + tmpFile.getPath() + " to " + filePath);
			}
		} catch (Exception e) {
			throw new EntityStoreException(JavaSerializationEntityStore.CATEGORY_JSES, e);
		}
	}
	
	/**
	 * Both factories receive the live maps, not copies, so the transaction's notifications edit
	 * the store's state in place.
	 */
	public EntityTransaction getEntityTransaction(AuthenticationContext userCtx, Object arg, final MutableDomain backupDomain) {
		JavaSerializationEntityTransaction t = new JavaSerializationEntityTransaction((UserContext) userCtx, this, backupDomain);
		t.add(new JavaSerializationInputStreamObjectFactory(this, t, mByteArrays, backupDomain));
		t.add(new JavaSerializationEntityObjectFactory(this, t, mEntities, backupDomain));
		return t;
	}
	
	public synchronized EntityResultSet getEntityInputStreams(
			Class concreteEntityClass, EntityDomain domain) throws EntityStoreException {
		String name = null;
		if (concreteEntityClass == null) {
			throw new RuntimeException("Null entitytype is not supported");
		}
		else
			name = concreteEntityClass.getName();
		
		if (getLogger().isRoleActive("debugRole")) {
			getLogger().debug("debugRole", CATEGORY_JSES, "getEntities for children of type " + name, null);
		}
		
		List ents =  (List) mEntities.get(concreteEntityClass.getName());
		try {
			if (ents == null)
				return new AbstractEntityResultSet(null, null, null, EMPTY_LIST.iterator(), this, domain);
			// The streams are built up front into a separate list under the store's lock, so later
			// changes to the entity list do not disturb the returned iterator.
			ArrayList retVal = new ArrayList(ents.size());
			for (int i = 0; i < ents.size(); i++) {
				Entity e = (Entity) ents.get(i);
				retVal.add(new ReflectionEntityInputStream(e, this, domain));
			}
			return new AbstractEntityResultSet(null, null, null, retVal.iterator(), this, domain);
		} catch (IOException e) {
			throw new EntityStoreException(CATEGORY_JSES, e);
		}
	}
	
	public EntityInputStream getEntityInputStreamByName(Class concreteEntityClass, String name, EntityDomain domain)
			throws EntityStoreException {
		return getEntityInputStreamHelper(concreteEntityClass, name, true, domain);
	}

	
	public EntityInputStream getEntityInputStreamByID(Class concreteEntityClass, String id, EntityDomain domain)
			throws EntityStoreException {
		return getEntityInputStreamHelper(concreteEntityClass, id, false, domain);
	}

	

	/**
	 * Serves both lookups: byName compares getName() and skips entities whose name is null,
	 * otherwise getID() is compared. The first match in list order wins, so of two entities named
	 * "a" the one nearer the front is returned; an unknown type or no match returns null.
	 */
	protected synchronized EntityInputStream getEntityInputStreamHelper(Class concreteEntityClass, String name, boolean byName, EntityDomain domain)
			throws EntityStoreException {
		String typeName = null;
		if (concreteEntityClass == null) {
			throw new RuntimeException("Null entitytype is not supported");
		}
		else if (name == null) {
			throw new IllegalArgumentException("A non-null name must be specified");
		}
		else
			typeName = concreteEntityClass.getName();
		
		if (getLogger().isRoleActive("debugRole")) {
			if (byName)
				getLogger().debug("debugRole", CATEGORY_JSES, "getEntityInputStreamByName for entity type " + typeName + " with name " + name, null);
			else
				getLogger().debug("debugRole", CATEGORY_JSES, "getEntityInputStreamByID for entity type " + typeName + " with id " + name, null);
		}
		
		List ents =  (List) mEntities.get(typeName);
		try {
			if (ents == null)
				return null;
			for (int i = 0; i < ents.size(); i++) {
				Entity e = (Entity) ents.get(i);
				if ((byName &&
						e.getName() != null
					&&
					e.getName().equals(name))
					||
					(!byName &&
							e.getID().equals(name))) {
					return new ReflectionEntityInputStream(e, this, domain);
				}
			}
			return null;
		} catch (IOException e) {
			throw new EntityStoreException(CATEGORY_JSES, e);
		}
	}
	
	/**
	 * Turns each key into a Class with the store's class loader; names that fail to load are
	 * logged under errorRole and skipped. Types whose lists are now empty still appear, because
	 * deletes never remove the key.
	 */
	public synchronized Iterator getEntityTypes(EntityDomain domain) {
		Collection types = mEntities.keySet();
		ArrayList retVal = new ArrayList(types.size());
		Iterator i = types.iterator();
		while (i.hasNext()) {
			String name = (String) i.next();
			try {
				Class clazz = getClassLoader().loadClass(name);
				retVal.add(clazz);
			} catch (Exception e) {
				getLogger().debug("errorRole", CATEGORY_JSES, Logger.getExceptionStackTrace(e), null);
				continue;
			}
			
		}
		return retVal.iterator();
	}
	
	/**
	 * The ByteArrayInputStream reads the stored array directly; an unknown URI returns null rather
	 * than an empty stream.
	 */
	public synchronized InputStream getInputStream(String uri) {
		byte[] bytes = (byte[]) mByteArrays.get(uri);
		if (bytes == null)
			return null;
		return new ByteArrayInputStream(bytes);
	}
	
	/**
	 * A null prefix returns every URI; otherwise only URIs beginning with it, so prefix "a/" keeps
	 * "a/b" and drops "c". Order follows HashMap iteration and is unspecified.
	 */
	public Iterator getInputStreamURIs(String prefix) {
		ArrayList retVal = new ArrayList(mByteArrays.size());
		Iterator it = mByteArrays.keySet().iterator();
		while (it.hasNext()) {
			String uri = (String) it.next();
			if (prefix != null && !uri.startsWith(prefix))
				continue;
			retVal.add(uri);
		}
		return retVal.iterator();
	}
	
    
	/**
	 * Deletes only the file and ignores whether deletion succeeded; the in-memory maps stay as
	 * they are.
	 */
	public void uninstall(AuthenticationContext aContext)
    {
        // delete file
        this.storageFile.delete();
    }
    
	public String getLogCategory() {
		return LOG_CATEGORY;
	}
}
