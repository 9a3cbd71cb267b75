/*
 * Maps Java types to SQL column type strings for one database type, with one instance cached for
 * each dbType code. The constructor fills per-database type strings, then an exact map for
 * primitives and an ordered list of classes paired with schemas. getSchema resolves primitives by
 * exact lookup and other classes by the first assignable entry in that list. The class also
 * escapes and quotes String values for SQL literals. getExtraColumns builds, once for each
 * instance, the fixed columns that a table gets besides the entity fields.
 */
package com.tibco.pof.entitystore.db.util;

import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This collection contains database specific information for generating schemas and SQLs 
 */
public class JavaSchemaMap {
    /**
     * classes and schemas are parallel lists: schemas.get(i) is the type for classes.get(i), so
     * every add must be made in pairs to keep them aligned.
     */
    private ArrayList classes = new ArrayList();
    private ArrayList schemas = new ArrayList();
    /**
     * Keyed by the primitive Class, for example Integer.TYPE, and looked up only by exact match.
     */
    private HashMap primitiveSchemas = new HashMap();
    private int dbType;

    /**
     * Maps an Integer dbType to its instance. Access goes through the synchronized
     * getJavaSchemaMap.
     */
    private static HashMap instances = new HashMap();

    /**
     * Accepts any int. An unhandled code gets an instance whose type strings stay null.
     */
    public static synchronized JavaSchemaMap getJavaSchemaMap(int dbType) {
        JavaSchemaMap jsm = (JavaSchemaMap)instances.get(new Integer(dbType));
        if (jsm == null) {
            jsm = new JavaSchemaMap(dbType);
            instances.put(new Integer(dbType), jsm);
        }
        return jsm;
    }

    /**
     * These public fields are mutable. MAXLONGSTRINGLENGTH is the length built into
     * LONGSTRINGSCHEMA.
     */
    public int MAXLONGSTRINGLENGTH;
    public String LONGSTRINGSCHEMA;
    public String INDEXSTRINGSCHEMA;
    public String OBJECTSCHEMA;
    private String localIdSchema;
    private String dateSchema;
    private String longSchema;
    private String doubleSchema;
    private String byteSchema;
    private String textSchema;
    private String mIdSchema;
    private String charSchema;

    /**
     * The private constructor is reached only through getJavaSchemaMap, so there is at most one
     * instance for each dbType.
     */
    private JavaSchemaMap(int dbType) {
        this.dbType = dbType;
        // do schemas depending on what kind of database
        if (dbType == DatabaseTypes.ORACLE){
            INDEXSTRINGSCHEMA = "VARCHAR2(1500)";
            OBJECTSCHEMA = "BLOB";
            dateSchema = "DATE";
            longSchema = "NUMBER(16,0)";
            // Doubles use the database's binary object type rather than a numeric type.
            doubleSchema = OBJECTSCHEMA;
            byteSchema = "VARCHAR2(1)";
            textSchema = "VARCHAR2(4000)";
            // MAXLONGSTRINGLENGTH must be set before LONGSTRINGSCHEMA is built from it: 3000 gives
            // "VARCHAR2(3000)".
            MAXLONGSTRINGLENGTH = 3000;
            LONGSTRINGSCHEMA = "VARCHAR2("+MAXLONGSTRINGLENGTH+")";
            localIdSchema = "INT";
            mIdSchema = "VARCHAR2(40)";
            charSchema = "VARCHAR2(1)";
        } else if (dbType == DatabaseTypes.MSSQL) {
            INDEXSTRINGSCHEMA = "NVARCHAR(1500)";
            OBJECTSCHEMA = "IMAGE";
            dateSchema = "DATETIME";
            longSchema = "NUMERIC(16,0)";
            doubleSchema = OBJECTSCHEMA;
            byteSchema = "TINYINT";
            textSchema = "TEXT";
            MAXLONGSTRINGLENGTH = 4000;
            LONGSTRINGSCHEMA = "NVARCHAR("+MAXLONGSTRINGLENGTH+")";
            localIdSchema = "INT";
            mIdSchema = "VARCHAR(40)";
            charSchema = "VARCHAR(1)";
        } else if (dbType == DatabaseTypes.SYBASE){
            INDEXSTRINGSCHEMA = "VARCHAR(1500)";
            OBJECTSCHEMA = "IMAGE";
            dateSchema = "DATETIME";
            longSchema = "NUMERIC(16,0)";
            doubleSchema = OBJECTSCHEMA;
            byteSchema = "TINYINT";
            textSchema = "TEXT";
            // On Sybase, LONGSTRINGSCHEMA becomes "VARCHAR(255)".
            MAXLONGSTRINGLENGTH = 255;
            LONGSTRINGSCHEMA = "VARCHAR("+MAXLONGSTRINGLENGTH+")";
            localIdSchema = "INT";
            mIdSchema = "VARCHAR(40)";
            charSchema = "VARCHAR(1)";
        } else if (dbType == DatabaseTypes.DB2){
            INDEXSTRINGSCHEMA = "VARCHAR(500)";
            OBJECTSCHEMA = "BLOB (1G) LOGGED";
            dateSchema = "DATE";
            longSchema = "NUMERIC(16,0)";
            doubleSchema = OBJECTSCHEMA;
            byteSchema = "VARCHAR(1)";
            textSchema = "VARCHAR(4000)";
            MAXLONGSTRINGLENGTH = 2000;
            LONGSTRINGSCHEMA = "VARCHAR("+MAXLONGSTRINGLENGTH+")";
            localIdSchema = "INT";
            mIdSchema = "VARCHAR(40)";
            charSchema = "VARCHAR(1)";
        } else if( dbType == DatabaseTypes.MYSQL){
            INDEXSTRINGSCHEMA = "VARCHAR(500)";
            OBJECTSCHEMA = "LONGBLOB";
            dateSchema = "DATE";
            longSchema = "BIGINT";
            doubleSchema = OBJECTSCHEMA;
            byteSchema = "VARCHAR(1)";
            textSchema = "VARCHAR(1000)";
            MAXLONGSTRINGLENGTH = 500;
            LONGSTRINGSCHEMA = "VARCHAR("+MAXLONGSTRINGLENGTH+")";
            localIdSchema = "INT";
            mIdSchema = "VARCHAR(40)";
            charSchema = "VARCHAR(1)";
        } else if( dbType == DatabaseTypes.POSTGRES){
            INDEXSTRINGSCHEMA = "VARCHAR(500)";
            OBJECTSCHEMA = "bytea";
            dateSchema = "DATE";
            longSchema = "BIGINT";
            doubleSchema = OBJECTSCHEMA;
            byteSchema = "VARCHAR(1)";
            textSchema = "VARCHAR(1000)";
            MAXLONGSTRINGLENGTH = 500;
            LONGSTRINGSCHEMA = "VARCHAR("+MAXLONGSTRINGLENGTH+")";
            localIdSchema = "INT";
            mIdSchema = "VARCHAR(40)";
            charSchema = "VARCHAR(1)";
        }

        // primitives
        primitiveSchemas.put(Float.TYPE,    OBJECTSCHEMA);
        primitiveSchemas.put(Double.TYPE,   doubleSchema);
        // DB2 gets a fixed-precision integer type, and every other database gets plain "NUMERIC".
        // The same choice is repeated for Integer.class below.
        if (dbType == DatabaseTypes.DB2 ){
            primitiveSchemas.put(Integer.TYPE,  "NUMERIC(16,0)");
        }else{
            primitiveSchemas.put(Integer.TYPE,  "NUMERIC");
        }
        primitiveSchemas.put(Long.TYPE,     longSchema);
        primitiveSchemas.put(Character.TYPE, charSchema);
        primitiveSchemas.put(Byte.TYPE,     byteSchema);
        // Boolean maps to "CHAR" regardless of database.
        primitiveSchemas.put(Boolean.TYPE,  "CHAR");

        // classes - must goes from more specific to more
        // general since ordering checked against
        // isAssignableFrom
        classes.add(String.class);    schemas.add(LONGSTRINGSCHEMA); 
        classes.add(Date.class);      schemas.add(dateSchema);
        classes.add(java.sql.Date.class);	schemas.add(dateSchema);
        classes.add(List.class);      schemas.add(textSchema);
        classes.add(Map.class);       schemas.add(textSchema);
        classes.add(byte[].class);    schemas.add(OBJECTSCHEMA);
        classes.add(Float.class);     schemas.add(OBJECTSCHEMA);
        classes.add(Double.class);    schemas.add(doubleSchema);
        // The Integer class is added alone, and the conditional add that follows supplies its
        // paired schema, keeping both lists the same length.
        classes.add(Integer.class);   
        if ( dbType == DatabaseTypes.DB2 )
            schemas.add("NUMERIC(16,0)");   
        else
            schemas.add("NUMERIC");   
        classes.add(Long.class);      schemas.add(longSchema);
        classes.add(Character.class); schemas.add(charSchema);
        classes.add(Byte.class);      schemas.add(byteSchema);
        classes.add(Boolean.class);   schemas.add("CHAR");


        // Serializable is the catch-all: a custom Serializable class that matches no earlier entry
        // gets OBJECTSCHEMA. A class that is neither Serializable nor listed makes getSchema
        // throw.
        classes.add(Serializable.class); schemas.add(OBJECTSCHEMA);
 
    }


    // ESCAPING SQL VALUES

    public String escapeSQLValue( String s ) {
        // Doubles each single quote, so "it's" becomes "it''s". Null becomes a pair of quotes,
        // which reads as an empty SQL literal.
        if (s == null) return "''";
        return Strings.replaceAll(s, "'", "''");
    }


    /**
     * Returns a value escaped and quoted for use in SQL statements.
     *
     * @param value  the value to escape and quote
     */
    public String appendSQLValue( Object value ) {
        // Convenience overload that returns the quoted text instead of appending it to a caller's
        // buffer.
        StringBuffer b = new StringBuffer();
        appendSQLValue(b, value);
        return b.toString();
    }

 
    /**
     * Escapes and quotes a value for use in SQL statements.
     *
     * @param tb  the StringBuffer to append to
     * @param value  the String to escape and append
     */
    public void appendSQLValue( StringBuffer tb, Object value ) {
        // Only non-null Strings are accepted. For example, "it's" appends "'it''s'".
        if (value == null) throw new IllegalArgumentException("Cannot append null SQL values");
        if (value instanceof String) {
            tb.append("'" + escapeSQLValue((String)value) + "'");
        } else {
            throw new IllegalArgumentException("Cannot append object of type " + value.getClass().getName() + " to SQL statement");
        }
    }


    /**
     * For a non-primitive class, pFieldName must be non-null, since equals is called on it. For
     * example, Long.class gives longSchema, and HashMap matches Map to give textSchema.
     */
    public String getSchema(Class c,String pFieldName) {
        String res;
        if (c.isPrimitive()) {
            res = (String)primitiveSchemas.get(c);
            if (res == null) {
                throw new IllegalArgumentException("Cannot handle primitive class "+c);
            }
        } else {
            // The field name "mID" overrides the class, so even a String field named mID gets
            // mIdSchema.
            if (pFieldName.equals("mID"))
                return mIdSchema;
            // The first assignable entry wins, so list order decides the result for classes that
            // match several entries.
            for (int i = 0, n = classes.size(); i<n; i++) {
                Class test = (Class)classes.get(i);
                if (test.isAssignableFrom(c)) {
                    return (String)schemas.get(i);
                }
            }
            // This is an unchecked exception, which CreateTableOutputStream's write methods catch
            // and rewrap as IOException.
            throw new RuntimeException("Don't know how to serialize class "+c.getName());
        }
        return res;
    }

    /**
     * The list is built lazily under the instance lock and cached. Every call returns the same
     * mutable list, in the order local id, entity class name, EntityTypeClassName, objectmap.
     * CreateTableOutputStream depends on the local-id column being first.
     */
    public synchronized List getExtraColumns() {
        if (extraColumns == null) {
            extraColumns = new ArrayList(4);
            try{
                // This is the cached instance for this dbType, which is this object, since
                // instances are created only through getJavaSchemaMap.
                JavaSchemaMap sm = JavaSchemaMap.getJavaSchemaMap(this.dbType);
                // Only the local-id column is made non-nullable. The other extra columns keep the
                // default nullable setting.
                Column localId = new Column(DatabaseUtils.LOCAL_ID_COLUMN_NAME,"int",sm.localIdSchema);
                localId.isNullable=false;
                extraColumns.add(localId);
                // DB2 uses the smaller INDEXSTRINGSCHEMA for the class name columns
                if ( dbType == DatabaseTypes.DB2 ){   
                     extraColumns.add(new Column(DatabaseUtils.filterUnderScore(DatabaseUtils.ENTITY_CLASS_COLUMN_NAME), "java.lang.String", INDEXSTRINGSCHEMA));
                    extraColumns.add(new Column("EntityTypeClassName", "java.lang.String", INDEXSTRINGSCHEMA));
                }else{
                    extraColumns.add(new Column(DatabaseUtils.filterUnderScore(DatabaseUtils.ENTITY_CLASS_COLUMN_NAME), "java.lang.String", LONGSTRINGSCHEMA));
                    extraColumns.add(new Column("EntityTypeClassName", "java.lang.String", LONGSTRINGSCHEMA));
                }
                extraColumns.add(new Column("objectmap", "java.util.HashMap", OBJECTSCHEMA));
            } catch(Exception e){
                Logger.getLogger().debug("errorRole", "JavaSchemaMap", Logger.getExceptionStackTrace(e), null);
            }
        }
        return extraColumns;
    }
    private ArrayList extraColumns = null;

   
    public static void main(String[] args) throws Exception {
    	
        
    }
    
}
