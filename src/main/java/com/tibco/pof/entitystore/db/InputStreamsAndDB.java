/*
 * Stores binary streams in one table per schema and store name, keyed by a string unique id, and
 * builds all its SQL text from that table name. The constructor takes column types from the
 * JavaSchemaMap for the database product type and builds the create, insert, update and select
 * texts once; the public methods then run them. insertStream, updateStream, deleteStream and
 * isUniqueIdExists work on a connection the caller passes in, while getStreamURIS takes and
 * releases its own connection and getStream hands a finished SELECT to DBBinaryStream. Ids go into
 * the SQL text as quoted literals through escapeQuotes, except in insertStream and updateStream,
 * which bind the id as a parameter alongside the stream.
 */
package com.tibco.pof.entitystore.db;

import com.tibco.archive.helpers.ApplicationArchiveFactory;
import com.tibco.pof.entitystore.db.util.DatabaseTypes;
import com.tibco.pof.entitystore.db.util.DatabaseUtils;
import com.tibco.pof.entitystore.db.util.JavaSchemaMap;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.jdbc.JdbcConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public class InputStreamsAndDB {
    private static String tableBaseName   = "InputStreams";
    private static String uniqueIdColumn  = "unique_id";
    /**
     * Static, yet assigned in each constructor, so it holds the clause for the product type of the
     * most recent instance; getCreationSQL reads it right after it is set.
     */
    private static String primaryKeyClause = null;
    private static String streamColumn    = "Stream";
    private String streamColumnType;
    /**
     * Full table name from DatabaseUtils.getTableName; PofInitializationDB reads it to test for
     * the table and to create it.
     */
    public String mTableName;
    /**
     * CREATE TABLE text that PofInitializationDB runs only when isTableExists reports the table
     * missing.
     */
    public String mCreateSQL;
    private String insertSQL;
    private String updateSQL;
    /**
     * Both select templates end after the table name and any table hint; getStreamsSelectSQL,
     * getIdsSelectSQL and getStreamsURIsSelectSQL append the WHERE clause on each call.
     */
    private String streamSelectSQLTemp;
    private String idsSelectSQLTemp;
    private DBEntityStore entityStore;

    /**
     * Evaluates to where unique_id= '-1'; PofInitializationDB passes it with mTableName to
     * isTableExists.
     */
    public String mDummyWhereClauseWithIndexColumn;

    // constructor
    public InputStreamsAndDB(String aSchemaName, String aStoreName, int databaseProductType, DBEntityStore dbEntityStore) {
        // Must be set first, because each SQL builder called below reads
        // entityStore.mDatabaseProductType to decide on the table hint.
        entityStore = dbEntityStore;
        mDummyWhereClauseWithIndexColumn = "where " + uniqueIdColumn + "= '"  + "-1" + "'";
        JavaSchemaMap myJavaSchemaMap = JavaSchemaMap.getJavaSchemaMap(databaseProductType);
        // Both type strings must be set before getCreationSQL runs; the clause is appended right
        // after the id column name, for example giving unique_id <index type> NOT NULL PRIMARY
        // KEY.
        primaryKeyClause = " " + myJavaSchemaMap.INDEXSTRINGSCHEMA + " NOT NULL PRIMARY KEY";
        streamColumnType = myJavaSchemaMap.OBJECTSCHEMA + " ";
        // make the table name
        this.mTableName = DatabaseUtils.getTableName(aSchemaName, aStoreName, tableBaseName);

        // create table..
        mCreateSQL = getCreationSQL(mTableName);
        /*
         * create the insert sql
         */
        insertSQL = getInsertSQL(mTableName);
        /*
         * create the select SQL Template
         */
        streamSelectSQLTemp = getStreamSelectSQLTemp(mTableName);
        idsSelectSQLTemp = getIdsSelectSQLTemp(mTableName);
        /*
         * create the update SQL
         */
        updateSQL = getUpdateStreamSQL(mTableName);
    }

    // doubles single quotes so a value cannot end the SQL string literal
    private static String escapeQuotes(String value) {
        // A null value stays null, and StringBuffer.append then writes the four letters null; a
        // value such as a'b becomes a''b inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * For table T and id a'b this builds DELETE FROM T WHERE  unique_id='a''b', with WITH
     * (ROWLOCK) after T for that product type.
     */
    private String getDeleteSQL(String aTablename, String id) {
        StringBuffer sbuffer = new StringBuffer();
        sbuffer.append("DELETE FROM");
        sbuffer.append(" ");
        sbuffer.append(aTablename);
        // product type 2 takes the ROWLOCK table hint
        if (entityStore.mDatabaseProductType == DatabaseTypes.MSSQL) {
            sbuffer.append(" WITH (ROWLOCK) ");
        }
        sbuffer.append(" WHERE ");
        sbuffer.append(" ");
        sbuffer.append(uniqueIdColumn);
        sbuffer.append("=");
        sbuffer.append("'");
        sbuffer.append(escapeQuotes(id));
        sbuffer.append("'");

        return sbuffer.toString();
    }

    /**
     * For table T this gives CREATE TABLE  T(unique_id <index type> NOT NULL PRIMARY KEY,Stream
     * <object type> ), two columns with the id as primary key.
     */
    private String getCreationSQL(String entityTableName) {
        StringBuffer sbuffer = new StringBuffer();
        sbuffer.append("CREATE TABLE ");
        sbuffer.append(" ");
        sbuffer.append(entityTableName);
        sbuffer.append("(");
        // unique id column
        sbuffer.append(uniqueIdColumn);
        sbuffer.append(primaryKeyClause);
        sbuffer.append(",");
        // STREAM
        sbuffer.append(streamColumn);
        sbuffer.append(" ");
        sbuffer.append(streamColumnType);

        sbuffer.append(")");
        /*
         * returning from the method.
         */
        return sbuffer.toString();
    }

    /**
     * Placeholder 1 is the unique id and placeholder 2 the stream; insertStream binds them in that
     * order.
     */
    private String getInsertSQL(String entityTableName) {
        StringBuffer sbuffer = new StringBuffer();
        sbuffer.append("INSERT INTO ");
        sbuffer.append(" ");
        sbuffer.append(entityTableName);
        if (entityStore.mDatabaseProductType == DatabaseTypes.MSSQL) {
            sbuffer.append(" WITH (ROWLOCK) ");
        }

        sbuffer.append("(");
        sbuffer.append(uniqueIdColumn);
        sbuffer.append(",");
        sbuffer.append(streamColumn);
        sbuffer.append(")");
        sbuffer.append("VALUES");
        sbuffer.append("(");
        sbuffer.append("?");
        sbuffer.append(",");
        sbuffer.append("?");
        sbuffer.append(")");

        return sbuffer.toString();
    }

    /**
     * The order is the reverse of the insert: placeholder 1 is the stream and placeholder 2 the
     * id, matching updateStream.
     */
    private String getUpdateStreamSQL(String entityTableName) {
        StringBuffer sbuffer = new StringBuffer();

        sbuffer.append("UPDATE");
        sbuffer.append(" ");
        sbuffer.append(entityTableName);
        if (entityStore.mDatabaseProductType == DatabaseTypes.MSSQL) {
            sbuffer.append(" WITH (ROWLOCK) ");
        }

        sbuffer.append(" ");
        sbuffer.append("SET");
        sbuffer.append(" ");
        sbuffer.append(streamColumn);
        sbuffer.append("=");
        sbuffer.append("?");
        sbuffer.append(" ");
        sbuffer.append(" WHERE ");
        sbuffer.append(" ");
        sbuffer.append(uniqueIdColumn);
        sbuffer.append("=");
        sbuffer.append("?");

        return sbuffer.toString();
    }

    /**
     * Ends with a space after the table name so a WHERE clause can be appended directly.
     */
    private String getStreamSelectSQLTemp(String entityTableName) {
        StringBuffer sbuffer = new StringBuffer();

        sbuffer.append("SELECT");
        sbuffer.append(" ");
        sbuffer.append(streamColumn);
        sbuffer.append(" ");
        sbuffer.append(" FROM ");
        sbuffer.append(" ");
        sbuffer.append(entityTableName);
        if (entityStore.mDatabaseProductType == DatabaseTypes.MSSQL) {
            sbuffer.append(" WITH (ROWLOCK) ");
        }

        sbuffer.append(" ");

        return sbuffer.toString();
    }

    private String getIdsSelectSQLTemp(String entityTableName) {
        StringBuffer sbuffer = new StringBuffer();

        sbuffer.append("SELECT");
        sbuffer.append(" ");
        sbuffer.append(uniqueIdColumn);
        sbuffer.append(" ");
        sbuffer.append(" FROM ");
        sbuffer.append(" ");
        sbuffer.append(entityTableName);
        if (entityStore.mDatabaseProductType == DatabaseTypes.MSSQL) {
            sbuffer.append(" WITH (ROWLOCK) ");
        }

        sbuffer.append(" ");

        return sbuffer.toString();
    }

    /**
     * Appends an exact-match clause to the stream template, so id x on table T gives SELECT Stream
     * FROM  T  WHERE  unique_id='x'.
     */
    private String getStreamsSelectSQL(String sID) {
        StringBuffer sbuffer = new StringBuffer(streamSelectSQLTemp);
        sbuffer.append(" WHERE ");
        sbuffer.append(" ");
        sbuffer.append(uniqueIdColumn);
        sbuffer.append("=");
        sbuffer.append("'");
        sbuffer.append(escapeQuotes(sID));
        sbuffer.append("'");
        // product type 4 reads uncommitted
        if (entityStore.mDatabaseProductType == DatabaseTypes.DB2) {
            sbuffer.append(" WITH UR ");
        }

        return sbuffer.toString();
    }

    /**
     * Prefix match: container a/b gives ... WHERE  unique_id LIKE 'a/b%'; only quotes are escaped,
     * so a % or _ inside the container also acts as a LIKE wildcard.
     */
    private String getStreamsURIsSelectSQL(String uriContainer) {
        StringBuffer sbuffer = new StringBuffer(idsSelectSQLTemp);
        sbuffer.append(" WHERE ");
        sbuffer.append(" ");
        sbuffer.append(uniqueIdColumn);
        sbuffer.append(" LIKE ");
        sbuffer.append("'");
        uriContainer = escapeQuotes(uriContainer) + "%";
        sbuffer.append(uriContainer);
        sbuffer.append("'");

        return sbuffer.toString();
    }

    /**
     * Exact-match id select used by isUniqueIdExists; unlike getStreamsSelectSQL it adds no DB2
     * clause.
     */
    private String getIdsSelectSQL (String sID) {
        StringBuffer sbuffer = new StringBuffer(idsSelectSQLTemp);
        sbuffer.append(" WHERE ");
        sbuffer.append(" ");
        sbuffer.append(uniqueIdColumn);
        sbuffer.append("=");
        sbuffer.append("'");
        sbuffer.append(escapeQuotes(sID));
        sbuffer.append("'");

        return sbuffer.toString();
    }

    /**
     * Writes one row binding the key and the stream; length is the number of bytes to send, with 0
     * meaning unknown. Past the size check the stream is closed and the statement released on
     * every path, and a SQLException reaches the caller wrapped in a RuntimeException.
     */
    public void insertStream(JdbcConnection conn,String theKey, InputStream theStream, long length) throws IOException,
                                                                                            SQLException {
        PreparedStatement myPreparedStatement = null;
        // Checked before the try because setBinaryStream takes an int length; on this path the
        // stream is not closed and stays with the caller.
        if (length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Cannot support streaming file sizes greater than " + Integer.MAX_VALUE);
        }
        try {
            /*
             * set the key (unique id) and the stream..
             */
            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole", "DBEntityStore", " STORE STREAM of length " + length  + " for Unique ID " + theKey + " SQL : " + insertSQL, null);
            }
            myPreparedStatement = conn.prepareStatement(insertSQL);
            if (entityStore.getLogger().isRoleActive("debugRole")) {
                entityStore.getLogger().debug("debugRole", entityStore.getLogCategory(), "InputStreamsAndDB.insertStream() - allocated cursor " + myPreparedStatement +
                        " for connection " + conn , null);
            }


            myPreparedStatement.setString(1, theKey);
            // A length of 0 means the length is unknown, so the whole stream is read to find it.
            if (length == 0) {
                // The returned bytes replace the original stream, so from here on both the real
                // length and a markable stream are known.
                byte[] allBytes = ApplicationArchiveFactory.getBytes(theStream);
                theStream.close();
                theStream = new ByteArrayInputStream(allBytes);
                length = allBytes.length;
            }
            // If the stream is empty, no row is written; the statement and the stream are
            // still closed in finally.
            if (length == 0) {
                if (entityStore.getLogger().isRoleActive("debugRole")) {
                    entityStore.getLogger().debug("debugRole", entityStore.getLogCategory(), "InputStreamsAndDB.insertStream() - ignoring 0 length stream", null);
                }
                return;
            }
            // Marking with the full length as read limit lets the catch block reset to the start
            // after the driver has read from the stream.
            if (theStream.markSupported()) {
                try {
                    theStream.mark(new Long(length).intValue());
                } catch (RuntimeException re) {
                    Logger.getLogger().debug("debugRole", "DBEntityStore", " setting mark while storing STREAM of length " + length  + " for Unique ID " + theKey + " SQL : " + insertSQL, null);
                }
            } 
           // The int conversion cannot overflow, because lengths above Integer.MAX_VALUE were
           // rejected before the try.
           myPreparedStatement.setBinaryStream(2, theStream, new Long(length).intValue());
            myPreparedStatement.executeUpdate();
        } catch (SQLException e) {
            // For example: Tried to set stream of type java.io.ByteArrayInputStream at uri k of
            // length 10.
            String errMsg = "Tried to set stream of type " + theStream.getClass().getName() + " at uri " + theKey + " of length "
                    + length;
            RuntimeException rt = new RuntimeException(errMsg, e);
            // If the stream can be reset, its bytes are read again to add the real count to the
            // message; an IOException there keeps the first message and only logs the SQL stack
            // trace.
            if (theStream.markSupported()) {
                try {
                    theStream.reset();
                    byte[] bytes = ApplicationArchiveFactory.getBytes(theStream);
                    rt = new RuntimeException(errMsg + " when actual bytes were " + bytes.length, e);
                } catch (IOException ioe) {
                    Logger.getLogger().debug("debugRole", "DBEntityStore", Logger.getExceptionStackTrace(e), null);
                }
            }
            // The pool checks the wrapped exception before it is thrown on to the caller.
            entityStore.getConnectionPool().markServerDownIfRequired(rt, conn);
            throw rt;
        } finally {
            theStream.close();
            // Passes false, as do the other methods that use the caller's connection;
            // getStreamURIS, which takes its own connection, passes true.
            DatabaseUtils.releaseDBResources(new Object[]{myPreparedStatement}, false, conn, entityStore.getConnectionPool());
        }
    }

    /**
     * update the inputstream of an entity
     */
    public void updateStream(JdbcConnection conn, String aUri, InputStream str, long length) throws SQLException, IOException {
        PreparedStatement myPreparedStatement = null;
        if (length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Cannot support streaming file sizes greater than " + Integer.MAX_VALUE);
        }
        try {
            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole", "DBEntityStore", " UPDATE STREAM for Unique ID " + aUri + " SQL : " + updateSQL, null);
            }
            myPreparedStatement = conn.prepareStatement(updateSQL);
            // Length 0 means unknown: the stream is replaced by its bytes and their count, which
            // may itself be 0, giving an empty value.
            if (length == 0) {
                byte[] allBytes = ApplicationArchiveFactory.getBytes(str);
                str.close();
                str = new ByteArrayInputStream(allBytes);
                length = allBytes.length;
            }
            // Stream first and id second, matching the placeholders in updateSQL.
            myPreparedStatement.setBinaryStream(1, str, new Long(length).intValue());
            myPreparedStatement.setString(2, aUri);
            myPreparedStatement.executeUpdate();
        } catch (SQLException e) {
            entityStore.getConnectionPool().markServerDownIfRequired(e, conn);
            throw e;
        }finally {
            str.close();
            DatabaseUtils.releaseDBResources(new Object[]{myPreparedStatement}, false, conn, entityStore.getConnectionPool());
        }
    }

    /**
     * Removes the row whose id equals theUri, with the id placed as a literal in a plain
     * Statement; the update count is ignored, so a missing row raises no error.
     */
    public void deleteStream(JdbcConnection conn, String theUri) throws SQLException{
        Statement myStatement = null;
        String mySQL = null;
        try {
            /*
             * delete rows
             */
            mySQL = getDeleteSQL(this.mTableName, theUri);
            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole", "DBEntityStore", " DELETE STREAM for Unique ID " + theUri + " SQL : " + mySQL, null);
            }
            myStatement = conn.createStatement();
            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole", "DBEntityStore","InputStreamsAndDB.deleteStream - allocated cursor " + myStatement + " for connection " + conn +" for sql "  + mySQL, null);
            }

            myStatement.executeUpdate(mySQL);
        } catch (SQLException e) {
            entityStore.getConnectionPool().markServerDownIfRequired(e, conn);
            throw e;
        }finally {
            DatabaseUtils.releaseDBResources(new Object[]{myStatement}, false, conn, entityStore.getConnectionPool());
        }
    }

    /**
     * Returns true when the exact-id select yields at least one row, false when it yields none.
     */
    public boolean isUniqueIdExists(JdbcConnection conn, String id) throws SQLException {
        boolean returnBool = false;
        String sqlString = getIdsSelectSQL(id);
        if (Logger.getLogger().isRoleActive("debugRole")) {
            Logger.getLogger().debug("debugRole", "DBEntityStore",  " isUniqueIdExists sql: (" + sqlString + ")", null);
        }
        ResultSet myResultSet = null;
        Statement myStatement = null;
        try {
            myStatement = conn.createStatement();

            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole", "DBEntityStore", "InputStreamsAndDB.isUniqueIdExists - allocated cursor " + myStatement + " for connection " + conn +" for sql "  + sqlString, null);
            }
            myResultSet = myStatement.executeQuery(sqlString);
            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole", "DBEntityStore", "InputStreamsAndDB.isUniqueIdExists - allocated resultset " + myResultSet + " for cursor " + myStatement, null);
            }
            /*
             *  We expect atmost 1 row
             */
            while (myResultSet.next()) {
                returnBool = true;
                break;
            }
        } catch (SQLException e) {
            entityStore.getConnectionPool().markServerDownIfRequired(e, conn);
            throw e;
        }finally {
            DatabaseUtils.releaseDBResources(new Object[]{myResultSet,myStatement}, false, conn, entityStore.getConnectionPool());
        }
        return returnBool;
    }

    /**
     * No connection is taken here; the SELECT text and the store go to DBBinaryStream, which is
     * returned as the stream.
     */
    public InputStream getStream(String uri) throws SQLException {
        String streamSQL = getStreamsSelectSQL(uri);
        JdbcConnection conn = null;
        if (Logger.getLogger().isRoleActive("debugRole")) {
            Logger.getLogger().debug("debugRole", "DBEntityStore", " INPUT STREAMS getStream: " + streamSQL, null);
        }
        return new DBBinaryStream(streamSQL, entityStore);
    }

    /**
     * Lists every id starting with uriContainer, using a connection taken from
     * DatabaseUtils.getConnection; it returns null rather than an empty iterator when nothing
     * matches, so callers must check for null.
     */
    public Iterator getStreamURIS(String uriContainer) throws SQLException {
        String sqlString = getStreamsURIsSelectSQL(uriContainer);
        ArrayList list = new ArrayList();
        JdbcConnection conn = null;
        Statement myStatement = null;
        ResultSet myResultSet = null;
        if (Logger.getLogger().isRoleActive("debugRole")) {
            Logger.getLogger().debug("debugRole", "DBEntityStore", " INPUT STREAMURIs getStream: " + sqlString, null);
        }
        try {
            conn = DatabaseUtils.getConnection(entityStore);
            if (entityStore.getLogger().isRoleActive("debugRole")) {
                entityStore.getLogger().debug("debugRole", entityStore.getLogCategory(), "InputStreamsAndDB.getStreamURIs - retrieved connection " + conn, null);
            }
            
            myStatement = conn.createStatement();
            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole", "DBEntityStore", "InputStreamsAndDB.getStreamURIS - allocated cursor " + myStatement  + " for connection " + conn +" for sql "  + sqlString, null);
            }


            myResultSet = myStatement.executeQuery(sqlString);
            if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole", "DBEntityStore", "InputStreamsAndDB.getStreamURIS - allocated resultset " + myResultSet  + " for cursor " + myStatement, null);
            }
            while (myResultSet.next()) {
                list.add(myResultSet.getString(1));
            }

        } catch (SQLException e) {
            entityStore.getConnectionPool().markServerDownIfRequired(e, conn);
            throw e;
        }finally {
            // Passes true here, where the connection was taken inside this method.
            DatabaseUtils.releaseDBResources(new Object[]{myResultSet,myStatement}, true, conn, entityStore.getConnectionPool());
        }
        return list.isEmpty() ? null : list.iterator();
    }
}
