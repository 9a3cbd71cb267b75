/*
 * Creates, on one connection, the tables and sequence the database store needs, then commits them
 * together. The stream table is created only when isTableExists does not find it using the dummy
 * where clause, and the list and map tables only when their checks report them missing.
 */
package com.tibco.pof.entitystore.db;

import com.tibco.pof.entitystore.db.util.DatabaseUtils;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.jdbc.JdbcConnection;

import java.sql.SQLException;

public class PofInitializationDB {
    private DBEntityStore entityStore;
    
    public PofInitializationDB(DBEntityStore dbEntityStore){
        entityStore = dbEntityStore;
    }    
    
    public void createInitTables(JdbcConnection connection) throws SQLException {
        // Requires the store's InputStreamsAndDB to be built already, since its table name and SQL
        // are read here.
        InputStreamsAndDB inputStreamsAndDB = entityStore.mInputStreamsAndDB;

        // create the input streams table
        {
            if(!entityStore.isTableExists(connection, inputStreamsAndDB.mTableName, inputStreamsAndDB.mDummyWhereClauseWithIndexColumn)) {
                Logger.getLogger().debug("debugRole", "DBEntityStore", " CREATE SQL :" + inputStreamsAndDB.mCreateSQL, null);
                DatabaseUtils.createTable(connection, inputStreamsAndDB.mCreateSQL, entityStore.getConnectionPool());
            }
        }
        // create the sequence
        {
            // Called on every run, without an existence check like the tables have.
            entityStore.createSequence(connection);
        }
        // create the list table
        {
            if(!entityStore.doesListTableExist(connection)) {
                entityStore.createListTable(connection);

            }
        }
        // create the map table
        {
            if (!entityStore.doesMapTableExist(connection)) {
                entityStore.createMapTable(connection);
            }
        }
        connection.commit();
    }

}
