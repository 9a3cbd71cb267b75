/*
 * Integer codes for supported databases and JDBC drivers, with lower-case database product name
 * strings and driver class name strings.
 */
package com.tibco.pof.entitystore.db.util;

/**
 * Compile time information for the Database drivers and types
 */

public class DatabaseTypes {
    /**
     * Database codes are 1 to 6, with UNKNOWN at 10. JavaSchemaMap fills type strings only for
     * these six codes, so any other value leaves its schema strings null.
     */
    public final static int ORACLE = 1;
    public final static int MSSQL = 2;
    public final static int SYBASE = 3;
    public final static int DB2 = 4;
    public final static int MYSQL = 5;
    public final static int POSTGRES = 6;
    public final static int UNKNOWN = 10;
    //DB Product names.
    public final static String ORACLE_DBPRODUCT_NAME = "oracle";
    /**
     * These names are stored in lower case.
     */
    public final static String MSSQL_DBPRODUCT_NAME = "microsoft sql server";
    public final static String SYBASE_DBPRODUCT_NAME = "sybase";
    public final static String DB2_DBPRODUCT_NAME = "db2";
    public final static String MYSQL_DBPRODUCT_NAME = "mysql";
    public final static String POSTGRES_DBPRODUCT_NAME = "postgresql";

    /**
     * Driver codes run from 10 to 17, with UNKNOWN_DRIVER at 30. ORACLE_THIN_DRIVER shares the
     * value 10 with the database code UNKNOWN, so the two code sets must not be mixed in one
     * variable.
     */
    public final static int ORACLE_THIN_DRIVER = 10;
    public final static int MERANT_DRIVER = 11;
    public final static int WEBLOGIC_DRIVER = 12;
    public final static int SYBASE_JCONNECT_DRIVER = 13;
    public final static int SUN_JDBC_DRIVER = 14;
    public final static int DB2_THIN_DRIVER = 15;
    public final static int MYSQL_DRIVER = 16;
    public final static int POSTGRES_DRIVER = 17;
    public final static int UNKNOWN_DRIVER = 30;

    //Driver Names
    public final static String ORACLE_THIN_DRIVER_NAME_STARTS_WITH = "oracle.jdbc.driver.OracleDriver";
    public final static String MERANT_DRIVER_NAME_STARTS_WITH = "tibcosoftwareinc.jdbc";
    public final static String WEBLOGIC_DRIVER_NAME_STARTS_WITH = "weblogic.jdbc";
    public final static String SUN_JDBC_DRIVER_NAME_STARTS_WITH = "sun.jdbc.odbc.JdbcOdbcDriver";
    /**
     * Unlike the DB2, MySQL and Postgres entries, this holds a package name rather than a full
     * driver class name.
     */
    public final static String SYBASE_JCONNECT_DRIVER_NAME = "com.sybase.jdbc";
    public final static String DB2_THIN_DRIVER_NAME = "com.ibm.db2.jcc.DB2Driver";
    public final static String MYSQL_DRIVER_NAME = "com.mysql.jdbc.Driver";
    public final static String POSTGRES_DRIVER_NAME = "org.postgresql.Driver";
}
