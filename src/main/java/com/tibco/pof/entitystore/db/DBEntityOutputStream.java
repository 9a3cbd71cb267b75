/*
 * Binds an entity's field values to the numbered parameters of a prepared statement, where each
 * parameter position comes from the iteration order of the column keys. The scalar writers for
 * byte, boolean, char, int, long, date and string normalise the field name, look up its position
 * and set that parameter at once. Byte arrays, doubles, floats, single-element lists and empty
 * collections are not bound; they are only recorded in mRawObjects under the normalised name.
 * Lists of two or more elements and non-empty maps are written as separate rows through the
 * transaction's list and map statements, each row executed as it is built. For an entity that is
 * not new, the constructor first runs the list and map cleanup statements, so the stream must be
 * created before any list or map of that entity is written.
 */
package com.tibco.pof.entitystore.db;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.AbstractEntityOutputStream;
import com.tibco.pof.entitystore.EntityOutputStream;
import com.tibco.pof.entitystore.WrapperIOException;
import com.tibco.pof.entitystore.db.util.Columns;
import com.tibco.pof.entitystore.db.util.DatabaseTypes;
import com.tibco.pof.entitystore.db.util.DatabaseUtils;
import com.tibco.pof.log.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes an entity's fields into a prepared statement
 */
public class DBEntityOutputStream extends AbstractEntityOutputStream implements
                                                                    EntityOutputStream {
    /**
     * Instantiates a new stream writing into the given statement
     */
    public DBEntityOutputStream(PreparedStatement pstmt,
                                DBEntityStore store,
                                Entity entity,
                                Columns columns,
                                DBEntityTransaction transaction) throws IOException, SQLException {
        this.statement = pstmt;
        this.store = store;
        this.transaction = transaction;
        // Cached once from the store; it picks the SQL type of a null date and turns on the
        // MSSQL-only shortening and statement-length cap used by writeString and storeMap.
        this.databaseType = this.store.mDatabaseProductType;
        mEntity = entity;
        setEntityClassName(mEntity.getClass().getName());
        setEntityTypeClassName(mEntity.getEntityType().getName());

        // JDBC parameter positions start at 1, so the first column key gets 1; keys [A, B, C] map
        // to positions 1, 2 and 3.
        int i = 1;
        columnIndexes = new HashMap();
        Object object = null;
        // The key set is cast to ArrayList, so Columns must return an ArrayList from keySet or a
        // ClassCastException is thrown here; its order fixes the numbering and so has to match the
        // placeholder order of the statement these values are bound to.
        for (final Iterator iter = ((ArrayList) columns.keySet()).iterator(); iter.hasNext();) {
            object = iter.next();
            columnIndexes.put(object, new Integer(i++));
        }

        // A new entity has no stored rows yet, so only existing entities need the cleanup below.
        if (entity.isNew() == false)
        {
            // A local ID of 0 is treated as unset; the cleanup statements and all list and map
            // rows are keyed by this ID.
            if (((InternalEntity)mEntity).getLocalID() == 0) {
                throw new IllegalArgumentException("LocalID must be set for entity "
                                                                   + ((InternalEntity)mEntity)
                                                                           .toStringInstance());
            } else {
                // clear previously stored list and map rows of this entity
                transaction.getListCleanupStmt()
                        .setInt(1, ((InternalEntity)mEntity).getLocalID());
                // The local ID is the only parameter of each cleanup statement; because this runs
                // in the constructor, the old rows are removed before writeList or writeMap on
                // this stream insert new ones, so the new rows are not deleted with them.
                transaction.getListCleanupStmt().executeUpdate();
                transaction.getMapCleanupStmt().setInt(1, ((InternalEntity)mEntity).getLocalID());
                transaction.getMapCleanupStmt().executeUpdate();
            }
        }
    }

    /**
     * Delegates to writeString, so the value goes through the same length checks, empty marker and
     * parameter binding as any other string field.
     */
    @Override
    protected void put(String fieldName, String firstChar) throws IOException {
        writeString(fieldName, firstChar);
    }

    @Override
    public void setEntityClassName(final String s) throws IOException {
    }

    @Override
    public void setEntityTypeClassName(final String s) throws IOException {
    }

    // raw values collected by writeObject
    public HashMap mRawObjects = new HashMap();

    // -------------------------------------------------------------------------
    // OutputStream methods
    // -------------------------------------------------------------------------
    @Override
    public void writeByte(final String fieldName, final byte value) throws IOException {
        String updatedFieldName = fieldName;
        try {
            // The name is normalised by filterUnderScore and then trimFieldName, and the lookup in
            // columnIndexes is exact, so the keys must have been built the same way; an unknown
            // name yields null and the unboxing throws NullPointerException, which the catch below
            // logs and wraps.
            updatedFieldName = DatabaseUtils.filterUnderScore(updatedFieldName);
            updatedFieldName = DatabaseUtils.trimFieldName(updatedFieldName);
            // index is an instance field shared by every writer, so it only holds the position of
            // the most recent lookup.
            index = ((Integer)columnIndexes.get(updatedFieldName)).intValue();
            // The role check keeps the message string from being built when debug logging is off.
            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole","DBEntityStore", "Index " + index
                                                                                 + " fieldName "
                                                                                 + updatedFieldName,
                                         null);
            }
            statement.setByte(index, value);
        } catch (Exception e) {
            // Failures are logged under the errorRole role with the field name and stack trace,
            // then rethrown as WrapperIOException so callers see only IOException.
            Logger.getLogger().debug("errorRole","DBEntityStore", "Exception while storing field : "
                                                                     + updatedFieldName,
                                     null);
            Logger.getLogger().debug("errorRole","DBEntityStore", Logger.getExceptionStackTrace(e),
                                     null);
            throw new WrapperIOException(e);
        }
    }

    @Override
    public void writeBytes(final String fieldName, final byte[] values) throws IOException {
        try {
            // The array is recorded in mRawObjects through writeObject rather than bound to the
            // statement.
            writeObject(fieldName, values);
        } catch (Exception e) {
            Logger.getLogger().debug("errorRole","DBEntityStore", "Exception while storing field : "
                                                                     + fieldName,
                                     null);
            Logger.getLogger().debug("errorRole","DBEntityStore", Logger.getExceptionStackTrace(e),
                                     null);
            throw new WrapperIOException(e);
        }
    }

    @Override
    public void writeBoolean(final String fieldName, final boolean value) throws IOException {
        String updatedFieldName = fieldName;
        try {
            updatedFieldName = DatabaseUtils.filterUnderScore(updatedFieldName);
            updatedFieldName = DatabaseUtils.trimFieldName(updatedFieldName);
            index = ((Integer)columnIndexes.get(updatedFieldName)).intValue();
            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole","DBEntityStore", "Index " + index
                                                                                 + " fieldName "
                                                                                 + updatedFieldName,
                                         null);
            }
            // Booleans are bound as the strings "1" and "0" rather than a SQL boolean, so the
            // column must accept character data.
            if (value) {
                statement.setString(index, "1");
            } else {
                statement.setString(index, "0");
            }
        } catch (Exception e) {
            Logger.getLogger().debug("errorRole","DBEntityStore", "Exception while storing field : "
                                                                     + updatedFieldName,
                                     null);
            Logger.getLogger().debug("errorRole","DBEntityStore", Logger.getExceptionStackTrace(e),
                                     null);
            throw new WrapperIOException(e);
        }
    }

    @Override
    public void writeChar(final String fieldName, final char value) throws IOException {
        String updatedFieldName = fieldName;
        try {
            updatedFieldName = DatabaseUtils.filterUnderScore(updatedFieldName);
            updatedFieldName = DatabaseUtils.trimFieldName(updatedFieldName);
            index = ((Integer)columnIndexes.get(updatedFieldName)).intValue();
            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole","DBEntityStore", "Index " + index
                                                                                 + " fieldName "
                                                                                 + updatedFieldName,
                                         null);
            }
            // The single character is bound as a one-character string.
            char chars[] = {
                value
            };
            statement.setString(index, new String(chars));
        } catch (Exception e) {
            Logger.getLogger().debug("errorRole","DBEntityStore", "Exception while storing field : "
                                                                     + updatedFieldName,
                                     null);
            Logger.getLogger().debug("errorRole","DBEntityStore", Logger.getExceptionStackTrace(e),
                                     null);
            throw new WrapperIOException(e);
        }
    }

    @Override
    public void writeDouble(final String fieldName, final double value) throws IOException {
        try {
            // The value is boxed and recorded in mRawObjects through writeObject; no statement
            // parameter is set for it.
            writeObject(fieldName, new Double(value));
        } catch (Exception e) {
            Logger.getLogger().debug("errorRole","DBEntityStore", "Exception while storing field : "
                                                                     + fieldName,
                                     null);
            Logger.getLogger().debug("errorRole","DBEntityStore", Logger.getExceptionStackTrace(e),
                                     null);
            throw new WrapperIOException(e);
        }
    }

    @Override
    public void writeFloat(final String fieldName, final float value) throws IOException {
        try {
            // Like writeDouble, the boxed value only goes into mRawObjects.
            writeObject(fieldName, new Float(value));
        } catch (Exception e) {
            Logger.getLogger().debug("errorRole","DBEntityStore", "Exception while storing field : "
                                                                     + fieldName,
                                     null);
            Logger.getLogger().debug("errorRole","DBEntityStore", Logger.getExceptionStackTrace(e),
                                     null);
            throw new WrapperIOException(e);
        }
    }

    @Override
    public void writeInt(final String fieldName, final int value) throws IOException {
        String updatedFieldName = fieldName;
        try {
            updatedFieldName = DatabaseUtils.filterUnderScore(updatedFieldName);
            updatedFieldName = DatabaseUtils.trimFieldName(updatedFieldName);
            index = ((Integer)columnIndexes.get(updatedFieldName)).intValue();
            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole","DBEntityStore", "Index " + index
                                                                                 + " fieldName "
                                                                                 + updatedFieldName,
                                         null);
            }
            // Same name lookup and error handling as writeByte, with the value bound through
            // setInt.
            statement.setInt(index, value);
        } catch (Exception e) {
            Logger.getLogger().debug("errorRole","DBEntityStore", "Exception while storing field : "
                                                                     + updatedFieldName,
                                     null);
            Logger.getLogger().debug("errorRole","DBEntityStore", Logger.getExceptionStackTrace(e),
                                     null);
            throw new WrapperIOException(e);
        }
    }

    @Override
    public void writeLong(final String fieldName, final long value) throws IOException {
        String updatedFieldName = fieldName;
        try {
            updatedFieldName = DatabaseUtils.filterUnderScore(updatedFieldName);
            updatedFieldName = DatabaseUtils.trimFieldName(updatedFieldName);
            index = ((Integer)columnIndexes.get(updatedFieldName)).intValue();
            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole","DBEntityStore", "Index " + index
                                                                                 + " fieldName "
                                                                                 + updatedFieldName,
                                         null);
            }
            // Same name lookup and error handling as writeByte, with the value bound through
            // setLong.
            statement.setLong(index, value);
        } catch (Exception e) {
            Logger.getLogger().debug("errorRole","DBEntityStore", "Exception while storing field : "
                                                                     + updatedFieldName,
                                     null);
            Logger.getLogger().debug("errorRole","DBEntityStore", Logger.getExceptionStackTrace(e),
                                     null);
            throw new WrapperIOException(e);
        }
    }

    @Override
    public void writeDate(final String fieldName, final Date value) throws IOException {
        String updatedFieldName = fieldName;
        try {
            updatedFieldName = DatabaseUtils.filterUnderScore(updatedFieldName);
            updatedFieldName = DatabaseUtils.trimFieldName(updatedFieldName);
            index = ((Integer)columnIndexes.get(updatedFieldName)).intValue();
            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole","DBEntityStore", "Index " + index
                                                                                 + " fieldName "
                                                                                 + updatedFieldName,
                                         null);
            }
            // A null date is bound as SQL NULL typed DATE when databaseType is ORACLE, and as TIMESTAMP
            // otherwise. A non-null date becomes a Timestamp with the same millisecond value.
            if (value == null) {
                if (databaseType == DatabaseTypes.ORACLE) {
                    statement.setNull(index, java.sql.Types.DATE);
                } else {
                    statement.setNull(index, java.sql.Types.TIMESTAMP);
                }
            } else {
                statement.setTimestamp(index, new Timestamp(value.getTime()));
            }
        } catch (Exception e) {
            Logger.getLogger().debug("errorRole","DBEntityStore", "Exception while storing field : "
                                                                     + updatedFieldName,
                                     null);
            Logger.getLogger().debug("errorRole","DBEntityStore", Logger.getExceptionStackTrace(e),
                                     null);
            throw new WrapperIOException(e);
        }
    }

    @Override
    public void writeString(final String fieldName, String value) throws IOException {
        // A null value skips both length checks and later is bound as a VARCHAR null.
        if (value != null) {
            int length = value.length();
            int maxChars = store.getMaxStringLength();

            // A maxChars of 0 turns off this step. Only the mEntityStoreParent field is shortened,
            // only when databaseType is MSSQL, and only once the value is longer than half the limit.
            // For example, with a limit of 4000, a value of 2001 characters or more is passed to
            // getShortURI.
            if (maxChars != 0 && length > maxChars / 2) {
                if (fieldName.equals("mEntityStoreParent")) {
                    if (databaseType == DatabaseTypes.MSSQL) {
                        // The shortened value is checked against the limit again just below.
                        value = UriFactory.getShortURI(value);
                    }
                }
            }
            // Only a positive limit is enforced; with a limit of 4000 a 4000-character value
            // passes and a 4001-character one throws this IOException before the name is looked
            // up.
            if (maxChars > 0 && value.length() > maxChars) {
                throw new IOException("Cannot write field " + fieldName + " of class "
                                      + mEntity.getEntityType() + " with a String of length "
                                      + value.length() + " which is larger than the maximum size "
                                      + maxChars + " allowed.");
            }
        }

        String updatedFieldName = DatabaseUtils.filterUnderScore(fieldName);
        updatedFieldName = DatabaseUtils.trimFieldName(updatedFieldName);
        // The lookup sits outside the try, so a name with no column is not logged through the
        // catch below.
        index = ((Integer)columnIndexes.get(updatedFieldName)).intValue();
        if (Logger.getLogger().isRoleActive("debugRole")) {
            Logger.getLogger().debug("debugRole","DBEntityStore", "Index " + index
                                                                             + " fieldName "
                                                                             + updatedFieldName,
                                     null);
        }

        try {
            // With SUN_JDBC_DRIVER, leading and trailing whitespace is removed first, so a value
            // of only spaces becomes empty and is then stored as the empty marker.
            if (store.mJdbcDriverType == DatabaseTypes.SUN_JDBC_DRIVER && value != null) {
                value = value.trim();
            }
            if (value != null) {
                // An empty string is stored as "__EMPTY_TAG" so that it stays distinct from the
                // SQL NULL used for a null value.
                if (value.length() == 0) {
                    statement.setString(index, "__EMPTY_TAG");
                } else {
                    try {
                        // If the driver refuses the value, the loop below retries with shorter
                        // prefixes of it.
                        statement.setString(index, value);
                    } catch (SQLException e) {
                        // retry with the value shortened by 500 chars at a time
                        int i = value.length();
                        // Each pass cuts 500 more characters and a pass starts only while the
                        // current length is above 750; a 2000-character value tries 1500, 1000 and
                        // 500 characters, an 800-character one tries 300, and 750 or fewer gets no
                        // retry.
                        boolean tryAgain = true;
                        while (tryAgain && i > 750) {
                            i -= 500;
                            Logger.getLogger().debug("warnRole","EntityOutputStream",
                                                     "Trying again, Truncating last "
                                                                         + (value.length() - i)
                                                                         + " chars for field "
                                                                         + updatedFieldName
                                                                         + " of entity "
                                                                         + ((InternalEntity)mEntity)
                                                                                 .toStringInstance(),
                                                     null);
                            try {
                                String temp = value.substring(0, i);
                                statement.setString(index, temp);
                                // The first prefix the driver accepts stays bound; the cut
                                // characters are dropped, and only the warning above records how
                                // many.
                                tryAgain = false;
                            } catch (SQLException e2) {

                            }
                        }
                        if (tryAgain) {
                            // Rethrows the first SQLException, not the one from the last retry;
                            // the outer catch logs and wraps it.
                            throw e;
                        }
                    }
                }
            } else {
                statement.setNull(index, java.sql.Types.VARCHAR);
            }
        } catch (Exception e) {
            Logger.getLogger().debug("errorRole","DBEntityStore", "Exception while storing field : "
                                                                             + updatedFieldName,
                                     null);
            Logger.getLogger().debug("errorRole","DBEntityStore", Logger.getExceptionStackTrace(e),
                                     null);
            throw new WrapperIOException(e);
        }
    }

    /**
     * @see #writeList(String, List)
     */
    private void storeList(final String fieldName, final List list) throws IOException
    {
        // List rows are keyed by the local ID, so a list cannot be written for an entity whose ID
        // is still 0.
        if (((InternalEntity)mEntity).getLocalID() == 0) {
            throw new IOException("readList: Local ID must be set for entity "
                                  + ((InternalEntity)mEntity).toStringInstance());
        }

        // The normalised name is both the field column of each list row and the key used by
        // writeObject.
        String updatedFieldName = DatabaseUtils.filterUnderScore(fieldName);
        updatedFieldName = DatabaseUtils.trimFieldName(updatedFieldName);
        try {
            // A list of two or more elements becomes one row per element, holding the entity ID,
            // field name, position and value. A list with one element, or an empty list, is stored
            // in the entity's own column through writeObject; an empty list is stored as the
            // "__EMPTY_TAG" marker. A single element is stored as its string form. A null list writes
            // nothing.
            if (list != null && list.size() > 1) {
                // Parameters are 1 the local ID, 2 the field name, 3 the zero-based position and 4
                // the value string; every element is executed as its own row.
                PreparedStatement listStmt = transaction.getListStmt();
                for (int i = 0; i < list.size(); i++) {
                    Object value = list.get(i);
                    listStmt.setInt(1, ((InternalEntity)mEntity).getLocalID());
                    listStmt.setString(2, updatedFieldName);
                    listStmt.setInt(3, i);
                    if (value == null) {
                        listStmt.setNull(4, java.sql.Types.VARCHAR);
                    } else {
                        String str = value.toString();
                        // Only mChildren and mReferences values longer than the limit are
                        // shortened with getShortURI, and the result is not checked again; for any
                        // other field an over-long element throws IOException quoting the
                        // characters past the limit.
                        if (store.getMaxStringLength() > 0 && str.length() > store.getMaxStringLength()) {
                            if (updatedFieldName.equals("mChildren")
                                || updatedFieldName.equals("mReferences")) {
                                str = UriFactory.getShortURI(str);
                            } else {
                                throw new IOException("Would have to truncate \""
                                                      + str.substring(store.getMaxStringLength(),
                                                                      str.length())
                                                      + "\" chars for field " + updatedFieldName
                                                      + " of entity "
                                                      + ((InternalEntity)mEntity)
                                                              .toStringInstance());
                            }
                        }
                        listStmt.setString(4, str);
                    }
                    // Rows executed before a failing element stay written within the transaction.
                    listStmt.executeUpdate();
                }
            } else if (list != null) {
                String value =
                               (list.isEmpty()) ? "__EMPTY_TAG"
                                               : (list.get(0) == null ? null : list.get(0).toString());
                writeObject(updatedFieldName, value);
            }
        } catch (SQLException e) {
            Logger.getLogger().debug("errorRole","DBEntityStore", "Exception while storing field "
                                                                             + updatedFieldName
                                                                             + " of entity("
                                                                             + ((InternalEntity)mEntity)
                                                                                     .getLocalID()
                                                                             + ") "
                                                                             + ((InternalEntity)mEntity)
                                                                                     .toStringInstance()
                                                                             + " with list "
                                                                             + list,
                                     null);

            Logger.getLogger().debug("errorRole","DBEntityStore", Logger.getExceptionStackTrace(e),
                                     null);
            throw new WrapperIOException(e);
        }
    }

    /**
     * This is the statement length budget used only for map values when databaseType is MSSQL.
     */
    private final static int MAX_STMT_LEN = 8059;

    @Override
    public void writeList(final String fieldName, final List list) throws IOException {
        // Delegates to storeList, which needs a nonzero local ID.
        storeList(fieldName, list);
    }

    private void storeMap(final String fieldName, final Map map) throws IOException {
        // Map rows are keyed by the local ID, so it must be set before a map is written.
        if (((InternalEntity)mEntity).getLocalID() == 0) {
            throw new IOException("readList: Local ID must be set for entity "
                                  + ((InternalEntity)mEntity).toStringInstance());
        }

        String updatedFieldName = DatabaseUtils.filterUnderScore(fieldName);
        updatedFieldName = DatabaseUtils.trimFieldName(updatedFieldName);
        try {
            // A non-empty map becomes one row per entry, an empty map is recorded as the
            // "__EMPTY_TAG" marker, and a null map writes nothing.
            if (map != null && map.size() > 0) {
                // Parameters are 1 the local ID, 2 the field name, 3 the key and 4 the value
                // string.
                PreparedStatement mapStmt = transaction.getMapStmt();
                for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {

                    Object key = iter.next();
                    Object value = map.get(key);
                    // A key equal to the string "__nullkey" is refused before any parameter of
                    // that row is set; entries already executed earlier in the loop stay written.
                    if (key != null && key.equals("__nullkey")) {
                        throw new IOException("Cannot serialize key __nullkey"
                                              + " in Map of field " + updatedFieldName
                                              + " of entity "
                                              + ((InternalEntity)mEntity).toStringInstance());
                    }

                    mapStmt.setInt(1, ((InternalEntity)mEntity).getLocalID());
                    mapStmt.setString(2, updatedFieldName);
                    // A null key is stored as a VARCHAR null.
                    if (key == null) {
                        mapStmt.setNull(3, java.sql.Types.VARCHAR);
                    } else {
                        // Non-null keys are cast to String, so a key of another type throws
                        // ClassCastException, which is not caught here; keys longer than a
                        // positive limit throw IOException.
                        if (store.getMaxStringLength() > 0 && ((String)key).length() > store.getMaxStringLength()) {
                            throw new IOException("Would have to truncate key \""
                                          + ((String)key).substring(store.getMaxStringLength())
                                          + "\" chars for field " + updatedFieldName
                                          + " of entity "
                                          + ((InternalEntity)mEntity).toStringInstance());
                        }
                        mapStmt.setString(3, (String)key);
                    }

                    if (value == null) {
                        mapStmt.setNull(4, java.sql.Types.VARCHAR);
                    } else {
                        String str = value.toString();
                        if (store.getMaxStringLength() > 0 && str.length() > store.getMaxStringLength()) {
                            // Over-long mStatus values are cut to the smaller of 500 and the
                            // limit: with a limit of 4000 a 6000-character value keeps 500
                            // characters, with a limit of 300 it keeps 300; over-long values of
                            // other fields throw IOException.
                            if (updatedFieldName.equals("mStatus")) {
                                int maxLength = store.getMaxStringLength() > 500 ? 500 : store.getMaxStringLength();
                                str = str.substring(0, maxLength);
                            } else {
                                throw new IOException("Would have to truncate value \"" + 
                                                      str.substring(store.getMaxStringLength(),
                                                                    str.length())
                                                      + "\" chars for field " + updatedFieldName
                                                      + " of entity "
                                                      + ((InternalEntity)mEntity).toStringInstance());
                            }
                        }

                        // On MSSQL the row must also fit MAX_STMT_LEN, counting 64 fixed units
                        // plus 2 per key character and 2 per value character.
                        if (databaseType == DatabaseTypes.MSSQL) {
                            int stmtRequiredLen = 64;
                            stmtRequiredLen +=
                                               2
                                                               * ((key == null) ? 0
                                                                               : key.toString()
                                                                                               .length());

                            // With a 10-character key the required length is 84, and a
                            // 4000-character value gives 84 + 8000 = 8084, which exceeds 8059, so
                            // maxLen is (8059 - 84) / 2 = 3987 and the value is cut to 3987
                            // characters.
                            if ((stmtRequiredLen + str.length() * 2) > MAX_STMT_LEN) {
                                int maxLen = (MAX_STMT_LEN - stmtRequiredLen) / 2;
                                if (Logger.getLogger().isRoleActive("LogDebug")) {
                                    Logger.getLogger().debug("debugRole","DBEntityStore",
                                                             "Truncating field : "
                                                                                 + updatedFieldName
                                                                                 + " by "
                                                                                 + (str.length() - maxLen),
                                                             null);
                                }
                                str = str.substring(0, maxLen);
                            }
                        }

                        mapStmt.setString(4, str);
                    }
                    // Each entry is executed as its own row before the next key is read.
                    mapStmt.executeUpdate();
                }

            } else if (map != null) {
                // Empty maps use the same marker as empty lists and strings, recorded through
                // writeObject.
                writeObject(updatedFieldName, "__EMPTY_TAG");

            }
        } catch (SQLException e) {
            // Only SQLException is logged and wrapped; the IOExceptions thrown above pass through
            // unlogged.
            Logger.getLogger().debug("errorRole","DBEntityStore", "Exception while storing field : "
                                                                             + updatedFieldName,
                                     null);

            Logger.getLogger().debug("errorRole","DBEntityStore", Logger.getExceptionStackTrace(e),
                                     null);
            throw new WrapperIOException(e);
        }

    }

    @Override
    public void writeMap(final String fieldName, final Map map) throws IOException {
        // Delegates to storeMap, which needs a nonzero local ID.
        storeMap(fieldName, map);
    }

    @Override
    public void writeObject(final String fieldName, final Serializable value) throws IOException {
        String updatedFieldName = fieldName;
        try {
            updatedFieldName = DatabaseUtils.filterUnderScore(updatedFieldName);
            updatedFieldName = DatabaseUtils.trimFieldName(updatedFieldName);
            // Nothing is bound to the statement here; a later write under the same normalised name
            // replaces the earlier value in mRawObjects.
            mRawObjects.put(updatedFieldName, value);

        } catch (Exception e) {
            Logger.getLogger().debug("errorRole","DBEntityStore", "Exception while storing field : "
                                                                     + updatedFieldName,
                                     null);
            Logger.getLogger().debug("errorRole","DBEntityStore", Logger.getExceptionStackTrace(e),
                                     null);
            throw new WrapperIOException(e);
        }
    }

    /**
     * Maps each normalised field name to its Integer parameter position, starting at 1; filled
     * once in the constructor and only read afterwards.
     */
    private HashMap columnIndexes = null;

    /**
     * Position of the last looked-up field, overwritten by every scalar writer.
     */
    private int index = 0;

    /**
     * The statement associated with this stream
     */
    private PreparedStatement statement = null;
    
    /**
     * Supplies the cleanup statements run by the constructor and the list and map statements used
     * by storeList and storeMap.
     */
    private DBEntityTransaction transaction = null;

    private DBEntityStore store;

    /**
     * A DatabaseTypes constant copied from the store in the constructor.
     */
    private int databaseType;
}
