/*
 * Builds a table layout instead of writing data: each supported write call turns a field name and
 * its Java type into a Column, and the value is ignored. The SQL type comes from the JavaSchemaMap
 * for dbType. Byte, boolean, char, int, long, Date and String writes add a column. Bytes, double,
 * float, list, map and object writes add none. After the entity's fields have been written,
 * getColumns can append the database's extra columns and returns the accumulated Columns.
 * entityDBColumns and extraDBColumns count the two groups separately.
 */
package com.tibco.pof.entitystore.db.util;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entitystore.AbstractEntityOutputStream;
import com.tibco.pof.entitystore.EntityOutputStream;
import com.tibco.pof.log.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is used with an Entity to extract meta data - table structure.
 */
public class CreateTableOutputStream extends AbstractEntityOutputStream implements EntityOutputStream
{
	/**
	 * Chooses which cached JavaSchemaMap supplies the SQL types, so it should be one of the
	 * DatabaseTypes database codes.
	 */
	private int dbType;
	/**
	 * When true, every entity column added here is marked non-nullable. Extra columns keep the
	 * setting JavaSchemaMap gave them.
	 */
	private boolean notNull = true;
	/**
	 * Accumulates columns in write order. getColumns returns this same instance rather than a
	 * copy.
	 */
	private Columns columns = null;
	/**
	 * Decides whether getColumns appends JavaSchemaMap's extra columns.
	 */
	private boolean includeExtra=false;

	/**
	 * mEntity is the inherited field from AbstractEntityOutputStream. Nothing in this body throws
	 * IOException.
	 */
	public CreateTableOutputStream(Entity pEntity, int pDBType, boolean pNotNull, boolean pIncludeExtra)
	throws IOException
	{
		dbType = pDBType;
		notNull = pNotNull;
		columns = new Columns();
		mEntity = pEntity;
		includeExtra = pIncludeExtra;
	}

	/**
	 * Generic name/value puts become String columns by going through writeString.
	 */
	protected void put(String pName, String pValue)
	throws IOException
	{
		writeString(pName, pValue);
	}

	/*
	 * these are not used in this stream.
	 */
	public void setEntityClassName(String pEntityClassName) throws java.io.IOException{}
	public void setEntityTypeClassName(String pEntityTypeClassName)throws java.io.IOException{}

	/**
	 * Only the type and the field name matter. For example, writeByte("flag", x) on Oracle yields
	 * Column "flag", "byte", "VARCHAR2(1)".
	 */
	public void writeByte(String pFieldName, byte pValue) throws IOException {
		try{
			Class c = Byte.TYPE;
			String javaClassName = c.getName();
			// The raw, unfiltered field name is passed on, so getSchema's "mID" check matches the
			// name as written.
			String schema = JavaSchemaMap.getJavaSchemaMap(dbType).getSchema(c,pFieldName);
			// The name is filtered and trimmed here, and the Column constructor filters it once
			// more.
			String name = DatabaseUtils.trimFieldName(DatabaseUtils.filterUnderScore(pFieldName));
			Column col = new Column(name, javaClassName, schema);
			if(notNull)
				col.isNullable=false;
			columns.put(col);
			// entityDBColumns counts only field columns; extra columns are counted in
			// extraDBColumns.
			columns.entityDBColumns++;
			
		}catch(Exception e){
			Logger.getLogger().debug("errorRole", "DBEntityStore", "Exception while storing field : "+pFieldName, null);
			Logger.getLogger().debug("errorRole", "DBEntityStore", Logger.getExceptionStackTrace(e), null);
			// Any failure, such as getSchema rejecting an unmapped type, is logged and rethrown as
			// an IOException that carries only the original message.
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Byte arrays add no column.
	 */
	public void writeBytes(String pFieldName, byte[] pValue) throws IOException {}
	
	/**
	 * Boolean maps to "CHAR" on every database type.
	 */
	public void writeBoolean(String pFieldName, boolean pValue) throws IOException {
		try{
			Class c = Boolean.TYPE;
			String javaClassName = c.getName();
			String schema = JavaSchemaMap.getJavaSchemaMap(dbType).getSchema(c,pFieldName);
			String name = DatabaseUtils.trimFieldName(DatabaseUtils.filterUnderScore(pFieldName));
			Column col = new Column(name, javaClassName, schema);
			if(notNull)
				col.isNullable=false;
			columns.put(col);
			columns.entityDBColumns++;
			
		}catch(Exception e){
			Logger.getLogger().debug("errorRole", "DBEntityStore", "Exception while storing field : "+pFieldName, null);
			Logger.getLogger().debug("errorRole", "DBEntityStore", Logger.getExceptionStackTrace(e), null);
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Char maps to charSchema, for example "VARCHAR2(1)" on Oracle.
	 */
	public void writeChar(String pFieldName, char pValue) throws IOException {
		try{
			Class c = Character.TYPE;
			String javaClassName = c.getName();
			String schema = JavaSchemaMap.getJavaSchemaMap(dbType).getSchema(c,pFieldName);
			String name = DatabaseUtils.trimFieldName(DatabaseUtils.filterUnderScore(pFieldName));
			Column col = new Column(name, javaClassName, schema);
			if(notNull)
				col.isNullable=false;
			columns.put(col);
			columns.entityDBColumns++;
			
		}catch(Exception e){
			Logger.getLogger().debug("errorRole", "DBEntityStore", "Exception while storing field : "+pFieldName, null);
			Logger.getLogger().debug("errorRole", "DBEntityStore", Logger.getExceptionStackTrace(e), null);
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Doubles add no column.
	 */
	public void writeDouble(String pFieldName, double pValue) throws IOException {		
	}
	
	/**
	 * Floats add no column.
	 */
	public void writeFloat(String pFieldName, float pValue) throws IOException {
	}
	
	/**
	 * Int maps to "NUMERIC", or to "NUMERIC(16,0)" on DB2.
	 */
	public void writeInt(String pFieldName, int pValue) throws IOException {
		try{
			Class c = Integer.TYPE;
			String javaClassName = c.getName();
			String schema = JavaSchemaMap.getJavaSchemaMap(dbType).getSchema(c,pFieldName);
			String name = DatabaseUtils.trimFieldName(DatabaseUtils.filterUnderScore(pFieldName));
			Column col = new Column(name, javaClassName, schema);
			if(notNull)
				col.isNullable=false;
			columns.put(col);
			columns.entityDBColumns++;
			
		}catch(Exception e){
			Logger.getLogger().debug("errorRole", "DBEntityStore", "Exception while storing field : "+pFieldName, null);
			Logger.getLogger().debug("errorRole", "DBEntityStore", Logger.getExceptionStackTrace(e), null);
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Long maps to longSchema, for example "NUMBER(16,0)" on Oracle or "BIGINT" on MySQL.
	 */
	public void writeLong(String pFieldName, long pValue) throws IOException {
		try{
			Class c = Long.TYPE;
			String javaClassName = c.getName();
			String schema = JavaSchemaMap.getJavaSchemaMap(dbType).getSchema(c,pFieldName);
			String name = DatabaseUtils.trimFieldName(DatabaseUtils.filterUnderScore(pFieldName));
			Column col = new Column(name, javaClassName, schema);
			if(notNull)
				col.isNullable=false;
			columns.put(col);
			columns.entityDBColumns++;
			
		}catch(Exception e){
			Logger.getLogger().debug("errorRole", "DBEntityStore", "Exception while storing field : "+pFieldName, null);
			Logger.getLogger().debug("errorRole", "DBEntityStore", Logger.getExceptionStackTrace(e), null);
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Date goes through getSchema's ordered class list, where the java.util.Date entry matches,
	 * giving for example "DATETIME" on MSSQL.
	 */
	public void writeDate(String pFieldName, Date pValue) throws IOException {
		try{
			Class c = Date.class;
			String javaClassName = c.getName();
			String schema = JavaSchemaMap.getJavaSchemaMap(dbType).getSchema(c,pFieldName);
			String name = DatabaseUtils.trimFieldName(DatabaseUtils.filterUnderScore(pFieldName));
			Column col = new Column(name, javaClassName, schema);
			if(notNull)
				col.isNullable=false;
			columns.put(col);
			columns.entityDBColumns++;
			
		}catch(Exception e){
			Logger.getLogger().debug("errorRole", "DBEntityStore", "Exception while storing field : "+pFieldName, null);
			Logger.getLogger().debug("errorRole", "DBEntityStore", Logger.getExceptionStackTrace(e), null);
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Strings get LONGSTRINGSCHEMA, for example "VARCHAR2(3000)" on Oracle. A raw field name of
	 * "mID" gets mIdSchema instead.
	 */
	public void writeString(String pFieldName, String pValue) throws IOException {
		try{
			Class c = String.class;
			String javaClassName = c.getName();
			String schema = JavaSchemaMap.getJavaSchemaMap(dbType).getSchema(c,pFieldName);
			String name = DatabaseUtils.trimFieldName(DatabaseUtils.filterUnderScore(pFieldName));
			Column col = new Column(name, javaClassName, schema);
			if(notNull)
				col.isNullable=false;
			columns.put(col);
			columns.entityDBColumns++;
			
		}catch(Exception e){
			Logger.getLogger().debug("errorRole", "DBEntityStore", "Exception while storing field : "+pFieldName, null);
			Logger.getLogger().debug("errorRole", "DBEntityStore", Logger.getExceptionStackTrace(e), null);
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Lists add no column.
	 */
	public void writeList(String pFieldName, List pValue) throws IOException {
	}
	
	/**
	 * Maps add no column.
	 */
	public void writeMap(String pFieldName, Map pValue) throws IOException {
	}
	
	/**
	 * Objects add no column.
	 */
	public void writeObject(String pFieldName, Serializable pValue) throws IOException {
	
	}
	
	/**
	 * Each call appends the extra columns again and increases extraDBColumns again. The appended
	 * Column objects are the shared instances cached in JavaSchemaMap, so changing them affects
	 * every table that uses them. For example, on a database other than DB2 with pIfFirst false,
	 * the local-id column is skipped, and the class-name, EntityTypeClassName and objectmap
	 * columns are added, so extraDBColumns rises by 3.
	 */
	public Columns getColumns(int noOfWorkers,boolean pIfFirst){
			if(includeExtra){
				// Marks the head of the extra list, which getExtraColumns always fills with the
				// local-id column first.
				boolean first = true;
				Iterator iter = JavaSchemaMap.getJavaSchemaMap(dbType).getExtraColumns().iterator();
				while(iter.hasNext()){
					Column col = (Column)iter.next();
					// the first extra column is skipped unless pIfFirst is set
					if(first &&!pIfFirst){
						first=false;
						continue;
					}
					columns.put(col);
					columns.extraDBColumns++;
				}
			}
		return columns;
	}
}
