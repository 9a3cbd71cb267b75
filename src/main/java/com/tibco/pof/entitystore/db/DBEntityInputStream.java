/*
 * Reads one persisted entity from the current row of a JDBC result set and answers typed field
 * reads for it. The constructor reads the local ID and rejects 0. When loadHeader is true it also
 * caches the class, type, parent ID, name, ID and modification time, then runs two extra queries
 * on the same connection to collect list and map fields for that local ID. Scalar readers look up
 * a column by a filtered, trimmed name and fall back to a default when the column is absent.
 * Double, float, byte[] and generic object reads come instead from a serialized HashMap in the
 * "objectmap" column, which is deserialized on first use. readList and readMap copy the preloaded
 * values into a collection the caller supplies or one created from the given class.
 */
package com.tibco.pof.entitystore.db;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entitystore.AbstractEntityInputStream;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.WrapperIOException;
import com.tibco.pof.entitystore.db.util.DatabaseTypes;
import com.tibco.pof.entitystore.db.util.DatabaseUtils;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.jdbc.JdbcConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBEntityInputStream extends AbstractEntityInputStream implements EntityInputStream {
	
	/**
     * The HashMap representation of the entity thats read off the
     * "objectmap" column
     */
    public HashMap mRawObjects = null;
    
    /**
     * The database cursor for this entity
     */
    protected ResultSet mResultSet = null;
    /**
     * database vendor flag
     */
    protected int mDatabaseProductType;

    /**
     * An internal unique handle for the object in the datastore
     */
    protected int mLocalID;

    /**
     * the class of this entity
     */
    protected String mEntityClassName = null;

    /**
     * the parent ID of this entity
     */
    protected String mEntityParentID = null;

    /**
     * the name of this entity
     */
    protected String mEntityName = null;

    /**
     * the ID of this entity
     */
    protected String mEntityID = null;

    /**
     * the located EntityType load property
     */
    protected String mEntityTypeClassName = null;

    protected HashMap mProperties = null;

    protected HashMap mObscuredProperties = null;

    /**
     * last modification time
     */
    protected long mLastModified;

    /**
     * True only after the header load finishes. readLong then answers "mLastModified" from the
     * cached field instead of the result set.
     */
    private boolean loaded = false;

    /**
     * The database Connection for this entity
     */
    protected JdbcConnection mCon = null;

    /**
     * the owning entity store
     */

    protected DBEntityStore mDBEntityStore;

    /**
     * Set before deserializing, so a failed deserialization is not retried and mRawObjects stays
     * null.
     */
    private boolean rawLoaded = false;

    /**
     * Maps each normalized field name to the list built by loadLists; stays null when the query
     * returned no rows.
     */
    private Map mListValues = null;

    /**
     * Maps each normalized field name to the map built by loadMaps; stays null when the query
     * returned no rows.
     */
    private Map mMapValues = null;

    public DBEntityInputStream(JdbcConnection con, ResultSet rs, DBEntityStore entityStore, EntityDomain domain)
            throws SQLException, IOException {
        this(con, rs, true, entityStore, domain);

    }

    /**
     * The result set must already be positioned on a row, because its local ID column is read
     * straight away. The connection is kept for the list and map queries and for pool health
     * checks on errors.
     */
    public DBEntityInputStream(JdbcConnection con, ResultSet rs, boolean loadHeader, DBEntityStore entityStore,
            EntityDomain domain) throws SQLException, IOException {
        super(entityStore, domain);
        mDBEntityStore = entityStore;
        mCon = con;
        mDatabaseProductType = ((DBEntityStore) mEntityStore).mDatabaseProductType;

        mResultSet = rs;

        // A SQL NULL here also reads as 0 through getInt, so it is rejected as well.
        mLocalID = mResultSet.getInt(DatabaseUtils.LOCAL_ID_COLUMN_NAME);
        if (mLocalID == 0)
            throw new IOException("Local ID must be set.");

        if (loadHeader == true) {

            mEntityClassName = readSpecials(DatabaseUtils.ENTITY_CLASS_COLUMN_NAME);
            // For driver type 14 the header strings are trimmed. Only the type, parent ID and name
            // are checked for null, so a null class or ID column throws NullPointerException here.
            if (((DBEntityStore) mEntityStore).mJdbcDriverType == DatabaseTypes.SUN_JDBC_DRIVER) {
                mEntityClassName = mEntityClassName.trim();
            }

            // May be null; it is trimmed only when present.
            mEntityTypeClassName = readSpecials("EntityTypeClassName");
            if (((DBEntityStore) mEntityStore).mJdbcDriverType == DatabaseTypes.SUN_JDBC_DRIVER
                    && mEntityTypeClassName != null) {
                mEntityTypeClassName = mEntityTypeClassName.trim();
            }

            mEntityParentID = readSpecials(DatabaseUtils.ENTITY_PARENTID_COLUMN_NAME);
            if (((DBEntityStore) mEntityStore).mJdbcDriverType == DatabaseTypes.SUN_JDBC_DRIVER
                    && mEntityParentID != null) {
                mEntityParentID = mEntityParentID.trim();
            }

            mEntityName = readSpecials(DatabaseUtils.ENTITYNAME_COLUMN_NAME);
            if (((DBEntityStore) mEntityStore).mJdbcDriverType == DatabaseTypes.SUN_JDBC_DRIVER
                    && mEntityName != null) {
                mEntityName = mEntityName.trim();
            }

            mEntityID = readSpecials(DatabaseUtils.ENTITYID_COLUMN_NAME);
            if (((DBEntityStore) mEntityStore).mJdbcDriverType == DatabaseTypes.SUN_JDBC_DRIVER) {
                mEntityID = mEntityID.trim();
            }

            // Called while loaded is still false, so readLong reads the column rather than
            // returning the cached field it is about to fill.
            mLastModified = readLong("mLastModified");
            // Both loaders need mCon and mLocalID, which are set above, and they run on the same
            // connection that produced mResultSet.
            loadLists();
            loadMaps();
            loaded = true;
        }
    }

    /**
     * Runs the store's list query with the local ID bound as its only parameter. Each row carries
     * a field name, an element index and a value, and values are added in result order. A row with
     * index -1 creates the field's list but adds nothing. For example, rows (tags,0,a) and
     * (tags,1,b) give tags -> [a, b], while a single row (tags,-1,null) gives tags -> [].
     */
    private void loadLists() throws SQLException {
        PreparedStatement stmt = null;
        String sql = null;
        ResultSet resultSet = null;
        try {
            sql = mDBEntityStore.getListQuerySQL(true);
            stmt = mCon.prepareStatement(sql);
            if (mEntityStore.getLogger().isRoleActive("debugRole")) {
                mEntityStore.getLogger().debug("debugRole", mEntityStore.getLogCategory(),
                        "DBEntityInputStream.readList - allocated readList cursor " + stmt + " for connection " + mCon,
                        null);
            }

            stmt.setInt(1, mLocalID);
            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                String name = DatabaseUtils.trimFieldName(DatabaseUtils.filterUnderScore(resultSet.getString(1)));
                int index = resultSet.getInt(2);
                String value = resultSet.getString(3);
                if (mListValues == null) {
                    mListValues = new HashMap();
                }
                List list = (List) mListValues.get(name);
                if (list == null) {
                    list = new ArrayList();
                    mListValues.put(name, list);
                }
                if (index != -1) {
                    list.add(value);
                }
            }

        } catch (SQLException e) {
            Logger.getLogger().debug("errorRole",
                    "DBEntityStore", "ReadList SQL: " + sql, null);
            Logger.getLogger()
                    .debug("errorRole", "DBEntityStore",
                            "Exception while loading object with localID: " + mLocalID, null);
            Logger.getLogger().debug("errorRole",
                    "DBEntityStore", Logger.getExceptionStackTrace(e), null);
            // Logs the SQL and the local ID, then rethrows, so a failed list load aborts the
            // constructor.
            throw e;
        } finally {
            // Runs on success and failure alike, so the cursor from this query is handed back
            // before loadMaps prepares the next one.
            DatabaseUtils.releaseDBResources(new Object[] { resultSet, stmt }, false, mCon, mDBEntityStore
                    .getConnectionPool());
            if (mEntityStore.getLogger().isRoleActive("debugRole")) {
                mEntityStore.getLogger()
                        .debug("debugRole", mEntityStore.getLogCategory(),
                                "DBEntityInputStream - released readList cursor " + stmt, null);
            }

        }

    }

    /**
     * Runs the store's map query for the local ID. Each row gives a field name, a key and a value,
     * grouped per field. A "__nullkey" key only creates the field's map, so an empty map can be
     * stored. Any other key, including a SQL NULL key, is put with its value, and a later row with
     * the same key overwrites the earlier one.
     */
    private void loadMaps() throws SQLException {
        PreparedStatement stmt = null;
        String sql = null;
        ResultSet resultSet = null;
        try {
            sql = mDBEntityStore.getMapQuerySQL(true);
            stmt = mCon.prepareStatement(sql);
            if (mEntityStore.getLogger().isRoleActive("debugRole")) {
                mEntityStore.getLogger().debug("debugRole", mEntityStore.getLogCategory(),
                        "DBEntityInputStream - allocated readMap cursor " + stmt + " for connection " + mCon, null);
            }

            stmt.setInt(1, mLocalID);
            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                String name = DatabaseUtils.trimFieldName(DatabaseUtils.filterUnderScore(resultSet.getString(1)));
                String key = resultSet.getString(2);
                String value = resultSet.getString(3);
                if (mMapValues == null) {
                    mMapValues = new HashMap();
                }
                Map map = (Map) mMapValues.get(name);
                if (map == null) {
                    map = new HashMap();
                    mMapValues.put(name, map);
                }
                if (key != null && key.equals("__nullkey")) {
                    // no entry
                } else {
                    map.put(key, value);
                }
            }

        } catch (SQLException e) {
            Logger.getLogger().debug("errorRole",
                    "DBEntityStore", "ReadMap SQL: " + sql, null);
            Logger.getLogger()
                    .debug("errorRole", "DBEntityStore",
                            "Exception while loading object with localID: " + mLocalID, null);
            Logger.getLogger().debug("errorRole",
                    "DBEntityStore", Logger.getExceptionStackTrace(e), null);
            throw e;
        } finally {
            DatabaseUtils.releaseDBResources(new Object[] { resultSet, stmt }, false, mCon, mDBEntityStore
                    .getConnectionPool());
            if (mEntityStore.getLogger().isRoleActive("debugRole")) {
                mEntityStore.getLogger()
                        .debug("debugRole", mEntityStore.getLogCategory(),
                                "DBEntityInputStream - released readMap cursor " + stmt, null);
            }

        }

    }

    /**
     * Returns a new Entity for this InputStream
     */
    public Entity getEntity() throws IOException, ClassNotFoundException {
        // The base class builds the entity; this subclass then stamps it with the datastore local
        // ID read in the constructor.
        Entity e = super.getEntity();
        ((InternalEntity) e).setLocalID(mLocalID);
        return e;
    }

    /**
     * Returns the value of a named property
     */
    protected String getValue(String name) throws IOException {
        return readString(name);
    }
    /**
     * Deserializes the "objectmap" column at most once per stream; readObject and getRawObject
     * both go through here.
     */
    private void getLongRawToHashMap() throws SQLException, IOException {
        if (rawLoaded == false) {
            rawLoaded = true;
            try {
                mRawObjects = (HashMap) getObject(mResultSet, "objectmap", mDatabaseProductType);
            } catch (ClassNotFoundException e) {
                throw new WrapperIOException(e);
            }
        }
    }

    /**
     * Cached after the first non-null read. A null column is read again on every call.
     */
    public String getEntityTypeClassName() throws IOException {
        try {
            if (mEntityTypeClassName != null)
                return mEntityTypeClassName;

            mEntityTypeClassName = readSpecials("EntityTypeClassName");
            return mEntityTypeClassName;
        } catch (SQLException e) {
            Logger.getLogger().debug("errorRole",
                    "DBEntityStore",
                    "Exception while fetching field : " + "EntityTypeClassName", null);
            ((DBEntityStore) mEntityStore).getConnectionPool().markServerDownIfRequired(e, mCon);
            throw new WrapperIOException(e);
        }
    }

    /**
     * The fallback read applies filterUnderScore without trimFieldName, unlike readSpecials, and
     * does not cache the result.
     */
    public String getEntityClassName() throws IOException {

        try {
            if (mEntityClassName != null)
                return mEntityClassName;
            return mResultSet.getString(DatabaseUtils.filterUnderScore(DatabaseUtils.ENTITY_CLASS_COLUMN_NAME));
        } catch (SQLException e) {
            Logger.getLogger().debug("errorRole",
                    "DBEntityStore",
                    "Exception while fetching field : " + DatabaseUtils.ENTITY_CLASS_COLUMN_NAME, null);
            ((DBEntityStore) mEntityStore).getConnectionPool().markServerDownIfRequired(e, mCon);
            throw new WrapperIOException(e);
        }
    }

    /**
     * gets a value from a field as a byte
     */
    public byte readByte(String fieldName) throws IOException {

        try {
            fieldName = DatabaseUtils.filterUnderScore(fieldName);
            fieldName = DatabaseUtils.trimFieldName(fieldName);
            // Has no column-existence check, so a missing column surfaces as a wrapped
            // SQLException.
            return (mResultSet.getByte(fieldName));
        } catch (SQLException e) {
            Logger.getLogger().debug("errorRole",
                    "DBEntityStore", "Exception while fetching field : " + fieldName,
                    null);
            ((DBEntityStore) mEntityStore).getConnectionPool().markServerDownIfRequired(e, mCon);
            throw new WrapperIOException(e);
        }
    }

    /**
     * gets a value from a field as a byte[]
     */
    public byte[] readBytes(String fieldName) throws IOException {

        try {
            // Comes from the objectmap, not a column; a value that is not byte[] fails the cast
            // and is wrapped as IOException.
            return (byte[]) readObject(fieldName);
        } catch (Exception e) {
            Logger.getLogger().debug("debugRole",
                    "DBEntityStore", "Exception while fetching field : " + fieldName,
                    null);
            ((DBEntityStore) mEntityStore).getConnectionPool().markServerDownIfRequired(e, mCon);
            throw new WrapperIOException(e);
        }

    }

    /**
     * gets a value from a field as a boolean
     */
    public boolean readBoolean(String fieldName) throws IOException {

        try {
            fieldName = DatabaseUtils.filterUnderScore(fieldName);
            fieldName = DatabaseUtils.trimFieldName(fieldName);
            boolean found = false;
            // An absent column is detected by findColumn throwing, which is not treated as an
            // error here.
            try {
                mResultSet.findColumn(fieldName);
                found = true;
            } catch (SQLException e) {
                found = false;
            }

            String returnvalue = null;
            if (found) {
                returnvalue = mResultSet.getString(fieldName);
            }

            if (returnvalue != null) {
                returnvalue = returnvalue.trim();
            }
            // Only a value that trims to "1" is true. A missing column, SQL NULL, "0" or "true"
            // all give false, while " 1 " gives true.
            return (returnvalue != null) && (returnvalue.equalsIgnoreCase("1"));
        } catch (SQLException e) {
            Logger.getLogger().debug("debugRole",
                    "DBEntityStore", "Exception while fetching field : " + fieldName,
                    null);
            ((DBEntityStore) mEntityStore).getConnectionPool().markServerDownIfRequired(e, mCon);
            throw new WrapperIOException(e);
        }
    }

    /**
     * gets a value from a field as a char
     */
    public char readChar(String fieldName) throws IOException {

        try {
            fieldName = DatabaseUtils.filterUnderScore(fieldName);
            fieldName = DatabaseUtils.trimFieldName(fieldName);
            boolean found = false;
            try {
                mResultSet.findColumn(fieldName);
                found = true;
            } catch (SQLException e) {
                found = false;
            }

            String returnvalue = "";
            if (found) {
                returnvalue = mResultSet.getString(fieldName);
            }

            // A missing column, SQL NULL or an empty string gives char 0. Otherwise the first
            // character is returned, so "xyz" gives 'x'.
            if (returnvalue == null || returnvalue.length() == 0) {
                return 0x00;
            }
            return returnvalue.charAt(0);
        } catch (SQLException e) {
            Logger.getLogger().debug("debugRole",
                    "DBEntityStore", "Exception while fetching field : " + fieldName,
                    null);
            ((DBEntityStore) mEntityStore).getConnectionPool().markServerDownIfRequired(e, mCon);
            throw new WrapperIOException(e);
        }

    }

    /**
     * gets a value from a field as a double
     */
    public double readDouble(String fieldName) throws IOException {

        try {
            // If the objectmap has no entry, readObject returns null and unboxing throws
            // NullPointerException; a stored Float throws ClassCastException. Both are caught
            // below and wrapped as IOException.
            return ((Double) readObject(fieldName)).doubleValue();
        } catch (Exception e) {
            Logger.getLogger().debug("debugRole",
                    "DBEntityStore", "Exception while fetching field : " + fieldName,
                    null);
            ((DBEntityStore) mEntityStore).getConnectionPool().markServerDownIfRequired(e, mCon);
            throw new WrapperIOException(e);
        }

    }

    /**
     * gets a value from a field as a float
     */
    public float readFloat(String fieldName) throws IOException {

        try {
            // Same path as readDouble, but the stored value must be a Float.
            return ((Float) readObject(fieldName)).floatValue();
        } catch (Exception e) {
            Logger.getLogger().debug("debugRole",
                    "DBEntityStore", "Exception while fetching field : " + fieldName,
                    null);
            ((DBEntityStore) mEntityStore).getConnectionPool().markServerDownIfRequired(e, mCon);
            throw new WrapperIOException(e);
        }

    }

    /**
     * gets a value from a field as an integer
     */
    public int readInt(String fieldName) throws IOException {

        try {
            fieldName = DatabaseUtils.filterUnderScore(fieldName);
            fieldName = DatabaseUtils.trimFieldName(fieldName);
            boolean found = false;
            try {
                mResultSet.findColumn(fieldName);
                found = true;
            } catch (SQLException e) {
                found = false;
            }
            // A missing column reads as 0; SQL NULL also reads as 0 through getInt.
            if (found == false) {
                return 0;
            }
            return (mResultSet.getInt(fieldName));
        } catch (SQLException e) {
            Logger.getLogger().debug("debugRole",
                    "DBEntityStore", "Exception while fetching field : " + fieldName,
                    null);
            ((DBEntityStore) mEntityStore).getConnectionPool().markServerDownIfRequired(e, mCon);
            throw new WrapperIOException(e);
        }

    }

    /**
     * gets a value from a field as a long
     */
    public long readLong(String fieldName) throws IOException {

        try {
            // After the header load, any case of "mLastModified" is served from the cached value
            // without touching the result set.
            if (loaded == true && fieldName.equalsIgnoreCase("mLastModified")) {
                return mLastModified;
            }
            fieldName = DatabaseUtils.filterUnderScore(fieldName);
            fieldName = DatabaseUtils.trimFieldName(fieldName);
            boolean found = false;
            try {
                mResultSet.findColumn(fieldName);
                found = true;
            } catch (SQLException e) {
                found = false;
            }
            // A missing column gives 0, the same as a stored zero.
            if (found == false) {
                return 0;
            }
            return (mResultSet.getLong(fieldName));
        } catch (SQLException e) {
            Logger.getLogger().debug("debugRole",
                    "DBEntityStore", "Exception while fetching field : " + fieldName,
                    null);
            ((DBEntityStore) mEntityStore).getConnectionPool().markServerDownIfRequired(e, mCon);
            throw new WrapperIOException(e);
        }

    }

    /**
     * gets a value from a field as a Date
     */
    public Date readDate(String fieldName) throws IOException {

        try {
            fieldName = DatabaseUtils.filterUnderScore(fieldName);
            fieldName = DatabaseUtils.trimFieldName(fieldName);
            // Returns null for SQL NULL. A missing column is not checked first, so it throws a
            // wrapped SQLException.
            return mResultSet.getTimestamp(fieldName);
        } catch (SQLException e) {
            Logger.getLogger().debug("debugRole",
                    "DBEntityStore", "Exception while fetching field : " + fieldName,
                    null);
            ((DBEntityStore) mEntityStore).getConnectionPool().markServerDownIfRequired(e, mCon);
            throw new WrapperIOException(e);
        }

    }

    /**
     * Has no existence check or error wrapping, so a missing header column makes the constructor
     * fail with SQLException.
     */
    private String readSpecials(String fieldName) throws SQLException {
        fieldName = DatabaseUtils.trimFieldName(DatabaseUtils.filterUnderScore(fieldName));
        return mResultSet.getString(fieldName);
    }

    /**
     * gets a value from a field as a String
     */
    public String readString(String fieldName) throws IOException {

        try {
            // These five header names are answered from the fields cached by the constructor,
            // matched case-insensitively. They are null when the header was not loaded.
            if (fieldName.equalsIgnoreCase("__EntityClassName")) {
                return mEntityClassName;
            }
            if (fieldName.equalsIgnoreCase("EntityTypeClassName")) {
                return mEntityTypeClassName;
            }
            if (fieldName.equalsIgnoreCase("mEntityStoreParent")) {
                return mEntityParentID;
            }
            if (fieldName.equalsIgnoreCase("mName")) {
                return mEntityName;
            }
            if (fieldName.equalsIgnoreCase("mID")) {
                return mEntityID;
            }

            String returnvalue = null;
            boolean found = false;
            fieldName = DatabaseUtils.filterUnderScore(fieldName);
            fieldName = DatabaseUtils.trimFieldName(fieldName);
            try {
                mResultSet.findColumn(fieldName);
                found = true;
            } catch (SQLException e) {
                Logger.getLogger().debug("debugRole",
                        "DBEntityStore", "Missing column for field : " + fieldName, null);
                found = false;
            }
            if (found == false) {
                // A missing column gives null after a debug log, unlike readInt and readLong,
                // which give 0.
                return null;
            }
            returnvalue = mResultSet.getString(fieldName);

            // "__EMPTY_TAG" stands for a stored empty string, so it is turned back into "".
            if (returnvalue != null && returnvalue.equals("__EMPTY_TAG")) {
                return new String();
            }
            return returnvalue;
        } catch (SQLException e) {
            Logger.getLogger().debug("debugRole",
                    "DBEntityStore", "Exception while fetching field : " + fieldName,
                    null);
            ((DBEntityStore) mEntityStore).getConnectionPool().markServerDownIfRequired(e, mCon);
            throw new WrapperIOException(e);
        }

    }

    /**
     * Preloaded rows take priority. If no rows were loaded for the field, the objectmap entry is
     * used: a non-null value is added as a single element unless it is "__EMPTY_TAG", which leaves
     * the list empty. A null entry makes the method return null. For example, no rows and a raw
     * value "x" give [x].
     */
    public List readList(String fieldName, List list, Class instanceOf) throws IOException {
        List rc = null;
        fieldName = DatabaseUtils.filterUnderScore(fieldName);
        fieldName = DatabaseUtils.trimFieldName(fieldName);
        if (mListValues != null) {
            rc = (List) mListValues.get(fieldName);
        }
        if (rc == null) {
            String nullOrValue = getRawObject(fieldName);
            if (null != nullOrValue) {
                if (null == list) {
                    try {
                        list = (List) instanceOf.newInstance();
                    } catch (Exception e) {
                        Logger.getLogger().debug("errorRole",
                                "DBEntityStore",
                                com.tibco.pof.log.Logger.getExceptionStackTrace(e), null);
                        throw new IOException(e.toString());
                    }
                }
                if (!nullOrValue.equals("__EMPTY_TAG")) {
                    list.add(nullOrValue);
                }
                rc = list;
            }
        } else {
            if (null == list) {
                // With no caller list and ArrayList requested, the preloaded list object is
                // returned directly instead of a copy.
                if (instanceOf == java.util.ArrayList.class) {
                    return rc;
                }
                try {
                    list = (List) instanceOf.newInstance();
                } catch (Exception e) {
                    Logger.getLogger().debug("errorRole",
                            "DBEntityStore",
                            com.tibco.pof.log.Logger.getExceptionStackTrace(e), null);
                    throw new IOException(e.toString());
                }
            }
            // Appends after any elements the caller's list already holds.
            list.addAll(rc);
            rc = list;
        }

        return rc;
    }

    private String getRawObject(String fieldName) throws IOException {
    	String rv = null;
        try {
            getLongRawToHashMap();
        } catch (SQLException e) {
            throw new WrapperIOException(e);
        }
        // Casts the entry to String, so a non-String objectmap value throws ClassCastException.
        return (String) this.mRawObjects.get(fieldName);
    }

    /**
     * Preloaded map rows take priority and are copied like readList's. In the objectmap path the
     * raw value itself is never added. "__EMPTY_TAG" with no caller map gives a new empty map, and
     * any other non-null value returns the caller's map unchanged.
     */
    public Map readMap(String fieldName, Map map, Class instanceOf) throws IOException {
        Map rc = null;
        fieldName = DatabaseUtils.filterUnderScore(fieldName);
        fieldName = DatabaseUtils.trimFieldName(fieldName);
        if (mMapValues != null) {
            rc = (Map) mMapValues.get(fieldName);
        }
        if (rc == null) {
            String nullOrValue = getRawObject(fieldName);
            if (null != nullOrValue) {
                if (map == null && nullOrValue.equals("__EMPTY_TAG")) {
                    try {
                        map = (Map) instanceOf.newInstance();
                    } catch (Exception e) {
                        Logger.getLogger().debug("errorRole",
                                "DBEntityStore",
                                com.tibco.pof.log.Logger.getExceptionStackTrace(e), null);
                        throw new IOException(e.toString());
                    }
                }
                rc = map;
            }
        } else {
            if (null == map) {
                // With no caller map and HashMap requested, the preloaded map object is returned
                // directly.
                if (instanceOf == java.util.HashMap.class) {
                    return rc;
                }
                try {
                    map = (Map) instanceOf.newInstance();
                } catch (Exception e) {
                    Logger.getLogger().debug("errorRole",
                            "DBEntityStore",
                            com.tibco.pof.log.Logger.getExceptionStackTrace(e), null);
                    throw new IOException(e.toString());
                }
            }
            // Entries from the rows overwrite any equal keys already in the caller's map.
            map.putAll(rc);
            rc = map;
        }
        return rc;
    }

    
    public Object readObject(String fieldName) throws IOException {
        Object returnobj = null;
        fieldName = DatabaseUtils.trimFieldName(DatabaseUtils.filterUnderScore(fieldName));
        try {
            getLongRawToHashMap();
        } catch (SQLException e) {
            throw new WrapperIOException(e);
        }

        // A missing, null or empty objectmap gives null for every field name.
        if (mRawObjects == null || mRawObjects.size() == 0)
            return null;
        returnobj = mRawObjects.get(fieldName);
        return returnobj;
    }

    /**
     * Reads the column as a binary stream and Java-deserializes exactly one object from it. The
     * stream is closed in finally even when readObject throws. The caller casts the result to
     * HashMap.
     */
    private Object getObject(ResultSet jdbcResultSet, String columnName, int databaseProductType) throws SQLException,
            IOException, ClassNotFoundException {
        Object returnObj = null;

        InputStream stream = jdbcResultSet.getBinaryStream(columnName);

        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new BufferedInputStream(stream));
            if (ois != null) {
                returnObj = ois.readObject();
            }
        } finally {
            if (ois != null) {
                ois.close();
                ois = null;
            }
        }
        return returnObj;
    }

}
