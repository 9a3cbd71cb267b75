/*
 * Reconciles an existing database table with the column set an in-memory entity expects, adding
 * any missing columns. The constructor reads the table's live columns through a query's result-set
 * metadata. isAlterRequired then checks that every existing column keeps a compatible type and
 * that the only differences are new columns. alterTable issues one ALTER TABLE that adds those
 * columns and commits. Callers should run alterTable only after isAlterRequired returns true,
 * because alterTable throws when there is nothing to add.
 */
package com.tibco.pof.entitystore.db.util;

import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.jdbc.JdbcConnection;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Iterator;

public class UpdateSchema {
	private String tableName = null;
	private JdbcConnection connection;
	/**
	 * Filled once by the constructor from the live table, so it reflects the table at construction
	 * time and is not refreshed after alterTable.
	 */
	private Columns dbColumns; /* existing DB columns schema*/
	private Columns entityColumns; /* in memory columns schema*/
	/**
	 * Reads the table metadata straight away, so the table must already exist; any query or
	 * metadata failure propagates out of the constructor.
	 */
	public UpdateSchema(JdbcConnection connection, String tableName, Columns withColumns) throws Exception {
		this.connection = connection;
		this.tableName = tableName;
		this.dbColumns = getMetaData();
		this.entityColumns = withColumns;
	}

	/**
	 * Runs SELECT * only to obtain the result-set metadata, and records each column's name and
	 * database type name; no row values are used.
	 */
	private Columns getMetaData() throws Exception
	{
		Columns returnValue = new Columns();
  	Statement cursor = null;
  	ResultSet rs = null;
		try {
        String sql = new String ("SELECT * FROM " + tableName);
        cursor = connection.createStatement();
      	// The isRoleActive guard avoids building the long debug string when debugging is off; the
      	// same pattern is used throughout.
      	if (Logger.getLogger().isRoleActive("debugRole")) Logger.getLogger().debug("debugRole","DBEntityStore",  "UpdateSchema.getMetaData - allocated cursor " + cursor + " for connection " + connection + " for sql " + sql ,null);
        rs = cursor.executeQuery(sql);
      	if (Logger.getLogger().isRoleActive("debugRole")) Logger.getLogger().debug("debugRole", "DBEntityStore",  "UpdateSchema.getMetaData - allocated resultset " + rs + " for cursor " + cursor ,null);

        /* Use metadata from the result set to build the list of columns
         * that already exist in the table                                     */
        ResultSetMetaData rsmd = rs.getMetaData();
        int numColumns = rsmd.getColumnCount();
      	if (Logger.getLogger().isRoleActive("debugRole")) Logger.getLogger().debug("debugRole", "DBEntityStore",  " Num of colums in table " + tableName + numColumns,null);

        // JDBC metadata columns are 1-based, so the loop runs from 1 to the column count
        // inclusive.
        for (int i=1; i<=numColumns; i++) {
            String colName = rsmd.getColumnName(i);
            String colTypeName = rsmd.getColumnTypeName(i);
            
            Column col = new Column(colName, "", colTypeName );
            returnValue.put(col);
        }

        return returnValue;
		} finally {
      // Result set and statement are released in the finally block, so they are freed even when
      // the query or metadata read throws.
      DatabaseUtils.releaseDBResources(new Object[]{rs,cursor},false, connection, null);
		}
	}
	
	/* Checks for the in-memory entity schema is compatible with exisiting DB Schema*/
	/* In-memory entity is allowed to add additional columns to existing DB Schema*/
	/* This method returns true if there are new columns added , false otherwise*/
	/* It throws if existing DB column schema is not subset of in-memory entity columns*/
	public boolean isAlterRequired() throws Exception
	{
		int newColumnsCount = 0;
		int diffCount = 0;
		// Existing columns may only be kept or extended, never dropped, so a negative difference
		// is rejected at once; for example 3 entity columns against 4 in the table throws.
		diffCount = entityColumns.size() - dbColumns.size();

		if (diffCount < 0)
		{
			throw new RuntimeException("DBEntityStore For table Name: " + tableName + " in-memory entity column count : " +
					entityColumns.size() + " can not be less than existing database columns count : " + dbColumns.size());
		}

    Iterator iterator = entityColumns.getIterator();
    while (iterator.hasNext()) {
    	Column col = (Column) iterator.next();
    	if (dbColumns.containsKey(col.mName)) {
    		// Check for schema of existing db column
    		
    		String dbColStr = dbColumns.get(col.mName).mSchema;    		
    		// Comparison is case-insensitive and prefix-based: a stored type "VARCHAR" becomes
    		// "varchar" and matches an in-memory schema "varchar(64) not null", but "int" against
    		// "varchar(64)" throws.
    		dbColStr = dbColStr.toLowerCase().trim();
    		String memColStr = col.mSchema;
    		memColStr = memColStr.toLowerCase().trim();
    		if(memColStr.startsWith(dbColStr))
    		{
    			continue;
    		}
    		else
    		{
    			throw new RuntimeException("DBEntityStore TableName : " +  tableName + " For Column Name " + col.mName + " existing database schema : " + dbColStr + " does not match with it's current memory schema: " +memColStr );
    		}
    	} else {
    		// This column is not in db table.
    		System.out.println(" Alter table : Not able to find the column " + col.mName + "  in existing DB columns in table " + tableName + " meta data ");
    		if (Logger.getLogger().isRoleActive("debugRole")) Logger.getLogger().debug("debugRole", "DBEntityStore",  " Alter table : Not able to find the column " + col.mName + "  in existing DB columns in table " + tableName + " meta data " ,null);
    		newColumnsCount++;
    	}
    }

	// Catches renamed or replaced columns: with 5 entity and 3 table columns the difference is 2,
	// so exactly 2 entity columns must be absent from the table; if 3 are absent, some table
	// column has no entity match and this throws.
	if (diffCount != newColumnsCount)
	{
		throw new RuntimeException("DBEntityStore For table Name: " + tableName + " the difference between in-memory entity column count and existing database columns count: " + diffCount + " must match with new columsn added count:" + newColumnsCount);
	}

	if (newColumnsCount > 0) return true;

	return false;
	}

	/**
	 * Collects the entity columns whose names are not keys in dbColumns, using the same name test
	 * as isAlterRequired.
	 */
	private Columns getNewColumns() throws Exception
	{
		Columns returnValue = new Columns();
    Iterator iterator = entityColumns.getIterator();
    while (iterator.hasNext()) {
    	Column col = (Column) iterator.next();
    	if (dbColumns.containsKey(col.mName)) {
    		// this column is already existing column
    		} else {
    		// This is new column. Add it to return value.
    			returnValue.put(col);
    	}
    }
    return returnValue;
    }

	// Adds the columns missing from the existing table
	public void alterTable() throws Exception{

		Statement cursor = null;

		Columns columns = getNewColumns();

		// Produces a single statement of the form "ALTER TABLE t ADD a type NULL, b type NULL",
		// with a comma only between columns and none after the last.
		StringBuffer buffer = new StringBuffer("ALTER TABLE ");
		buffer.append(" ");
		buffer.append(tableName);
		buffer.append(" ");
		buffer.append(" ADD ");

		  Iterator iterator = columns.getIterator();

		        // An empty set of new columns would produce an invalid statement, so it is
		        // rejected before any SQL is built.
		        if (! iterator.hasNext()) {
		            throw new RuntimeException(" Additional Columns supplied to alter table are empty ");
		        }

		  while (iterator.hasNext()) {
			    Column col = (Column) iterator.next();
	            buffer.append(" ");
			    buffer.append(col.mName);
			    buffer.append(" ");
			    buffer.append(col.mSchema);
			    buffer.append(" ");
			    buffer.append(" NULL ");

			  if (iterator.hasNext()) {
				  buffer.append(",");
			  }
		    }
		 
		  if (Logger.getLogger().isRoleActive("debugRole")) Logger.getLogger().debug("debugRole","DBEntityStore",  " Alter table : " + buffer.toString(),null);
		  
		  try {
		          cursor = connection.createStatement();
		          if (Logger.getLogger().isRoleActive("debugRole")) Logger.getLogger().debug("debugRole","DBEntityStore", "UpdateSchema.getMetaData - allocated cursor " + cursor + " for connection " + connection + " for sql " + buffer.toString(),null);
		          cursor.executeUpdate(buffer.toString());
		          // Commits explicitly so the schema change is made permanent on this connection
		          // before the statement is released.
		          connection.commit();
		        } finally {
		          if (cursor != null) {
		            DatabaseUtils.releaseDBResources(new Object[]{cursor}, false, connection, null);
		          }
		        }
		  
		  
	}
	

}
