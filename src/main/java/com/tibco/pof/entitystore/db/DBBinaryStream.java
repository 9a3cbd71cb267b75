/*
 * Exposes the first column of the first row of a SQL query as an InputStream, and runs the query
 * only when a stream method is first called. Each of available, read and skip calls openStream
 * first. openStream borrows a connection from the store's pool, runs the query, and keeps the
 * connection, statement and result set open while bytes are read. When the query returns no row,
 * those resources are released at once and exists becomes false, so every later stream call throws
 * IOException. Reading to end of data, close and finalize each give the stream and the JDBC
 * resources back to the pool.
 */
package com.tibco.pof.entitystore.db;

import com.tibco.pof.entitystore.db.util.DatabaseUtils;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.jdbc.JdbcConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Input stream over the first binary column of a query result, opened lazily
 * on first access.
 */
public class DBBinaryStream extends java.io.InputStream {

    /**
     * Buffered over the column's binary stream; null before a row has been read and again after
     * close.
     */
    private InputStream stream = null;
    private DBEntityStore store = null;

    private String query;

    // Both resultSet , statment and connection now represent one execute connection
    // Once we create input stream, we hold onto the connection till the stream is exhuasted
    private ResultSet resultSet;
    /**
     * Non-null only while a row's stream is open. checkIsValid treats it as the open flag, so
     * every release path sets it back to null.
     */
    private JdbcConnection connection;
    private Statement statement;
    /**
     * Becomes true once the query has run, with or without a row. From then on openStream returns
     * at once, so the query is not run again, even after close.
     */
    private boolean initialized = false;
    /**
     * Cleared when the query finds no row; after that, checkAvailable makes every stream call
     * throw IOException.
     */
    private boolean exists = true;

    public DBBinaryStream(String activeQuery, DBEntityStore store) {
        this.query = activeQuery;
        this.store = store;

    }

    /**
     * Synchronized so the initialized check and the open happen as one step, and two concurrent
     * first calls cannot each borrow a connection.
     */
    private synchronized void openStream() throws IOException {

        try {

            if (checkAvailable() == true)
                return;

            connection = DatabaseUtils.getConnection(store);
            statement = connection.createStatement();
            resultSet = statement.executeQuery(query);
            // Only the first row's first column is read; any further rows are ignored.
            if (resultSet.next()) {
                stream = new BufferedInputStream(resultSet.getBinaryStream(1));
            } else {
                exists = false;
                DatabaseUtils.releaseDBResources(new Object[] { resultSet, statement }, true, connection, store
                        .getConnectionPool());
                connection = null;
                if (Logger.getLogger().isRoleActive("debugRole")) {
                    Logger.getLogger().debug("debugRole", "DBEntityStore",
                            " INPUT STREAM does not exist with matching sql: " + query, null);
                }
            }
            initialized = true;
        } catch (Exception e) {
            // The resources are released and the connection field is nulled here, and
            // initialized stays false.
            if (connection != null) {
                DatabaseUtils.releaseDBResources(new Object[] { resultSet, statement }, true, connection, store
                        .getConnectionPool());
                connection = null;
            }
            Logger.getLogger().debug("errorRole", "DBEntityStore",
                    "[DBBinaryStream] Error Initializing DBBinaryStream for Query " + query + " Error Detail: "
                            + Logger.getExceptionStackTrace(e), null);

            throw new IOException(" Error initializing DBBinaryStream for Query " + query + " Exception: "
                    + e.getMessage());
        }

    }

    private boolean checkAvailable() throws IOException {
        if (exists == false) {

            throw new java.io.IOException("An Inputstream with specified identifier does not exist");
        }

        return initialized;
    }

    boolean checkIsValid() {
        if (connection != null) {

            return true;
        } else {

            return false;
        }

    }

    /**
     * Opens the stream lazily. After close or end of data it returns 0 rather than touching the
     * released stream.
     */
    public int available() throws IOException {

        openStream();
        if (checkIsValid() == false) {
            return 0;
        }

        return stream.available();
    }

    public void mark(int readLimit) {
        throw new UnsupportedOperationException();
    }

    public boolean markSupported(int readLimit) throws IOException {
        /* mark with a read limit is not supported */
        return false;

    }

    public int read() throws IOException {
        openStream();
        if (checkIsValid() == false) {
            return -1;
        }
        int toreturn = stream.read();

        // Reaching end of data releases the connection at once, so the next read returns -1
        // through checkIsValid. For example, a 3-byte column gives three bytes, then -1 (releasing
        // the connection), then -1 again.
        if (toreturn == -1)
            close();

        return toreturn;
    }

    public int read(byte[] b) throws IOException {
        openStream();
        if (checkIsValid() == false) {
            return -1;
        }
        int toreturn = stream.read(b);

        if (toreturn == -1)
            close();

        return toreturn;

    }

    public int read(byte[] b, int off, int len) throws IOException {

        openStream();
        if (checkIsValid() == false) {
            return -1;
        }
        int toreturn = stream.read(b, off, len);

        if (toreturn == -1)
            close();

        return toreturn;

    }

    public void reset() throws IOException {
        throw new UnsupportedOperationException();

    }

    public long skip(long n) throws IOException {
        openStream();
        if (checkIsValid() == false) {

            return 0;
        }

        return stream.skip(n);
    }

    /**
     * Can be called more than once: each branch sets its field to null, so a second call does
     * nothing.
     */
    public void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.getLogger().debug("errorRole",
                        "DBEntityStore", "[CLOSE InputStream]:" + Logger.getExceptionStackTrace(e),
                        null);
            }
            stream = null;
        }

        if (connection != null) {

            DatabaseUtils.releaseDBResources(new Object[] { resultSet, statement }, true, connection, store
                    .getConnectionPool());

            connection = null;
        }

    }

    @SuppressWarnings("deprecation")
    public void finalize() throws Throwable {

        close();
        super.finalize();
    }

}
