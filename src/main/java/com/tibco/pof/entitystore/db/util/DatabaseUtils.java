/*
 * Static helpers that turn entity classes into database table, index and constraint names, and
 * build the SQL text the entity store runs against several database vendors. Table names go
 * through buildTableName, which checks its inputs, shortens the class name with getTableNameHelper
 * and caches the result. getTableName(String, String, Entity) also records which entity type owns
 * each name. The INSERT, SELECT and UPDATE builders cache their column lists per table and
 * database name in shared static maps until cleanCache empties them. Each method that opens a
 * statement hands it and its result set to releaseDBResources in a finally block.
 */
package com.tibco.pof.entitystore.db.util;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entitystore.db.DBEntityStore;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Strings;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ConnectionPool;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.impl.ConnectionPoolImpl;
import com.tibco.runtime.pool.jdbc.JdbcConnection;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class DatabaseUtils {
  /**
   * Maps each generated table name to the name of the entity type that first claimed it; only
   * getTableName(String, String, Entity) reads and fills it.
   */
  private static Hashtable tableEntityTypes = new Hashtable();
  /**
   * Maps the key prefix=domain=className, taken after alias replacement and AUTH_ stripping, to
   * the finished table name; access is guarded by synchronizing on the map itself.
   */
  private static HashMap tableNameCache = new HashMap();
  /**
   * Caches the comma-separated column list of an INSERT, keyed by tableName|dbName; the SELECT and
   * UPDATE caches below use the same key form, and cleanCache empties all three.
   */
  private static HashMap insertStatementCache = new HashMap();
  private static HashMap selectStatementCache =  new HashMap();
  private static HashMap updateStatementCache =  new HashMap();
  /**
   * Length limit getTableNameHelper applies to generated table names.
   */
  private static int maxNameLength = 30;
  
  public static final String CREATE_TABLE_STRING = "CREATE TABLE ";  
  public static final String ALTER_TABLE_STRING = "ALTER TABLE ";  
  public static final String DROP_TABLE_STRING = "DROP TABLE ";  
  public static final String BEGIN_PARENTHESIS_STRING = "(";
  public static final String BLANK_STRING = " ";
  public static final String NOT_NULL_CLAUSE = " NOT NULL ";
  public static final String NULL_CLAUSE = " NULL ";
  public static final String COMMA_STRING = ","; 
  public static final String END_PARENTHESIS_STRING = ")";
  
  public static final String INSERT_TABLE_STRING = "INSERT INTO ";  
  public static final String VALUES_STRING = "VALUES";
  public static final String QUESTIONMARK_STRING = "?";
  public static final String EQUALTO_STRING = "=";
  
  /**
   * Unlike INSERT INTO and the padded clause constants, UPDATE, SELECT and DELETE FROM carry no
   * surrounding spaces, so the builders append BLANK_STRING after them.
   */
  public static final String UPDATE_TABLE_STRING = "UPDATE";
  public static final String ADD_COLUMN_STRING = "ADD";
  public static final String SET_PARAMS_STRING = "SET";
  public static final String WHERE_CLAUSE_STRING = " WHERE ";
  
  public static final String DELETE_ROW_STRING = "DELETE FROM";
  public static final String SELECT_TABLE_STRING = "SELECT";
  public static final String FROM_STRING = " FROM ";
  public static final String AND_STRING = " AND ";
  public static final String LIKE_STRING = " LIKE ";
  public static final String UNION_STRING = " UNION ";
  public static final String ISNULL_STRING = " is null ";
  public static final String PRIMARY_KEY_STRING = " PRIMARY KEY ";
  
  public static final String SINGLE_QUOTE_STRING = "'";
  public static final char SINGLE_QUOTE_CHAR = '\''; 
  public static final String SEMI_COLON_STRING = ";"; 
  
  /**
   * Catalog queries that end in an opening quote are closed by getColumns after the table name,
   * while sp_columns and desc take the bare name.
   */
  private static final String oracleColumnsQuery = "select column_name, data_type from USER_TAB_COLUMNS where lower(table_name) = '";
  private static final String sqlServerColumnsQuery = "exec sp_columns ";
  private static final String sybaseColumnsQuery = "exec sp_columns ";
  private static final String db2ColumnsQuery = "select COLNAME,  TYPENAME from syscat.columns where TABNAME ='";
  private static final String mysqlDescribePrefix = "desc ";
  private static final String postgresColumnsQuery = "select * from information_schema.columns where  table_name='";
  private static final String db2ColumnNameColumn = "COLNAME";
  private static final String db2TypeNameColumn = "TYPENAME";
  private static final String mysqlFieldColumn = "Field";
  private static final String mysqlTypeColumn = "Type";
  

  //entity column names
  public static final String LOCAL_ID_COLUMN_NAME = DatabaseUtils.getColumnName("lid");
  /**
   * These names pass through getColumnName at class initialization, which only strips leading
   * underscores, so __EntityClassName becomes EntityClassName; the constants after mName are used
   * as written.
   */
  public static final String ENTITY_CLASS_COLUMN_NAME = DatabaseUtils.getColumnName("__EntityClassName");
  public static final String ENTITY_PARENTID_COLUMN_NAME = DatabaseUtils.getColumnName("mEntityStoreParent");
  public static final String ENTITYID_COLUMN_NAME = DatabaseUtils.getColumnName("mID");
  public static final String ENTITYNAME_COLUMN_NAME = DatabaseUtils.getColumnName("mName");
  public static final String ENTITY_TYPE_CLASS_NAME = "EntityTypeClassName";
  public static final String ENTITY_PROPERTIES_COLUMN_NAME = "mProperties";
  public static final String ENTITY_OBSECUREDPROPERTIES_COLUMN_NAME = "mObscuredProperties";
  public static final String ENTITY_LAST_MODIFIED_COLUMN_NAME = "mLastModified";
  public static final String OBJECTMAP_COL_NAME = "objectmap";             
  
  /**
   * Same as the five-argument overload, with obscured properties not loaded.
   */
  public static Columns getColumns(Entity entity, boolean inheritance, int dbSchema, boolean forUpdate) {
    return getColumns(entity, inheritance, false, dbSchema, forUpdate);
  }
  
  /**
   * Writes the entity through a CreateTableOutputStream, which gathers its column definitions,
   * then reads them back with dbSchema and forUpdate; an IOException from writing is wrapped in an
   * EntityStoreException.
   */
  public static Columns getColumns(Entity entity, boolean inheritance, boolean loadObscuredProperties, int dbSchema, boolean forUpdate) {
    try {
      CreateTableOutputStream os = new CreateTableOutputStream(entity,dbSchema,loadObscuredProperties,inheritance);
      os.writeEntity();
      return os.getColumns(dbSchema,forUpdate);
    } catch (IOException e) {
      throw new EntityStoreException("getColuns", e);
    }
  }
  
  /**
   * Instantiates the class through its no-argument constructor to reach its entity type. A class
   * that cannot be found is not fatal: the name is then built from the full class name and not
   * registered in tableEntityTypes. Instantiation and access failures become EntityStoreException.
   */
  public static String getTableNameForEntityImplementation(ClassLoader loader, String prefix,String domainName, String fqcn) {
    String orgFqcn = fqcn;
    try {
      Object instance = loader.loadClass(fqcn).newInstance();
      if (instance instanceof Entity == false) {
        throw new RuntimeException("Invalid className " + orgFqcn + " is found. Must implement Entity.");
      }
      Entity entity = (Entity)instance;    
      return DatabaseUtils.getTableName(prefix,domainName, entity);         
    } catch (ClassNotFoundException e) {
      Logger.getLogger().debug("warnRole", "TableName", "Could not find class: " + orgFqcn,null);
      return DatabaseUtils.buildTableName(prefix, domainName, orgFqcn);
    } catch (InstantiationException e) {
      throw new EntityStoreException("TableName", e);
    } catch (IllegalAccessException e) {
      throw new EntityStoreException("TableName", e);
    }
  }

  
  /**
   * Builds the table name for the entity from its entity type and checks that the
   * table name is not already used by another entity type.
   */
  public static String getTableName(String prefix, String domainName, Entity entity) {
    String tableName = getTableName(prefix, domainName, entity.getEntityType());
    
    // Names come from shortened class names, so two entity types can map to the same table; the
    // first type to ask keeps the name and any later, different type gets an EntityStoreException.
    String entityTypeClassName = (String)tableEntityTypes.get(tableName);
    if (entityTypeClassName == null) {
      tableEntityTypes.put(tableName, entity.getEntityType().getName());
    } else {
      if (!entity.getEntityType().getName().equals(entityTypeClassName)) {
        throw new EntityStoreException("Table name conflict. Table name " + tableName + 
            " is already for use by entity type " + entityTypeClassName + " and is not being used to store entity " + 
            ((InternalEntity)entity).toStringInstance() + 
            ". Please recreate your domain with a shorter domain name."); 
      }
    }
    
    return tableName;
  }
  
  public static String getTableName(String prefix, String domainName, Class cls) {
    return buildTableName(prefix,domainName,Strings.shortClassName(cls));
  }

  public static String getTableName(String prefix, String domainName, String fulllyQualifiedClassName) {
    return buildTableName(prefix,domainName,fulllyQualifiedClassName);
  }
  
  /**
   * Checks its inputs, maps some long class-name suffixes to shorter aliases, and caches the
   * shortened name per prefix, domain and class. The null-domain check comes first, so the later
   * empty-domain check catches an empty string, including a domain of just AUTH_ once stripped.
   */
  private static String buildTableName(String prefix, String domainName, String className) {
    if (domainName == null) {
      throw new IllegalArgumentException("Domain name must be set.");
    }
    
    if (domainName.equals("Ad") || domainName.equals("Au")) {
      throw new IllegalArgumentException("Internal error - passing prefix instead of domain name.");
    }        
    
    // A leading AUTH_ is dropped, so AUTH_Sales and Sales yield the same table names.
    if (domainName.startsWith("AUTH_")) {
      domainName = domainName.substring(5);
    }
    
    if (prefix == null || prefix.length() == 0) {
      throw new IllegalArgumentException("domainName must be specified");
    }
    if (domainName == null || domainName.length() == 0) {
      throw new IllegalArgumentException("domainName must be specified");
    }
    
    if (className == null || className.length() == 0) {
      throw new IllegalArgumentException("className must be specified");
    }

    // An alias replaces the whole class name, package included, so every class ending in one of
    // these suffixes maps to one short name before shortening.
    if (className.endsWith("ApplicationConfigurationConsolesHome")) {
      className = "ConsolesHome";
    }
    if (className.endsWith("DeploymentConfigurationRevision")) {
      className = "DeploymentRevision";
    }    
    if (className.endsWith("ApplicationConfigurationFolder")) {
      className = "ApplicationFolder";
    }
    if (className.endsWith("ServiceContainerBinding")) {
      className = "ServiceBinding";
    }
    if (className.endsWith("ServiceContainerBindingRuntimeConfiguration")) {
      className = "ServiceBindingRuntime";
    }
    // Example key: prefix Ad, domain Dom and class com.x.Foo give Ad=Dom=com.x.Foo. The lookup and
    // insert run under the map's lock, so concurrent callers compute a name at most once per key.
    StringBuffer sb = new StringBuffer(127);
    sb.append(prefix).append('=').append(domainName).append('=').append(className);
    String key = sb.toString();
    synchronized (tableNameCache) {
      String name = (String)tableNameCache.get(key);
      if (name == null) {
        name = getTableNameHelper(prefix, domainName, className);
        tableNameCache.put(key, name);
      }    
      return name;
    }
  }
  
  /**
   * Reads a table's live column list from the vendor catalog and returns lower-cased column name
   * to type name. The vendor string picks the query: oracle, microsoft sql server and sybase must
   * match exactly, ignoring case, while db2, mysql and postgresql only need to appear in it. Any
   * other vendor throws IllegalArgumentException. The statement and result set are released
   * afterwards, but the connection stays with the caller.
   */
  public static HashMap getColumns(JdbcConnection con, String tableName, DBEntityStore dbes) 
    throws AllocationException, SQLException {
    Statement cursor = null;
    ResultSet rs = null;
    String sql = null;
    try {
      HashMap map = new HashMap();
      String dbVendor = con.getVendor();      
      cursor = con.createStatement();   
      if (Logger.getLogger().isRoleActive("debugRole")) {
        Logger.getLogger().debug("debugRole", "DBEntityStore", "DatabaseUtils.getColumns - allocated cursor " +
            cursor + " for connection " + con + " for sql " + sql, null);
      }
     
      if (dbVendor.equalsIgnoreCase("oracle")) {
        // The table name's case follows each catalog: lower case for the lowercased Oracle
        // comparison, for Sybase and for PostgreSQL, upper case for DB2, and as given for SQL
        // Server and MySQL.
        sql = oracleColumnsQuery + tableName.toLowerCase() + "'";
      } else if (dbVendor.equalsIgnoreCase("microsoft sql server")) {
        sql = sqlServerColumnsQuery + tableName;
      } else if (dbVendor.equalsIgnoreCase("sybase")) {
        sql = sybaseColumnsQuery + tableName.toLowerCase();
      } else if (dbVendor.toLowerCase().indexOf("db2") != -1) {
        // The DB2 catalog lists tables of every schema, so when the current schema can be read it
        // narrows the match to the connection's own tables.
        String schema = getDB2CurrentSchema(con);        
        if (schema != null) {
          sql = db2ColumnsQuery + tableName.toUpperCase() + "' AND TABSCHEMA='" + schema + "'";
        } else {
          sql = db2ColumnsQuery + tableName.toUpperCase() + "'";
        }
      } else if (dbVendor.toLowerCase().indexOf("mysql") != -1) {
        sql = mysqlDescribePrefix + tableName;
      } else if (dbVendor.toLowerCase().indexOf("postgresql") != -1) {
        sql = postgresColumnsQuery  + tableName.toLowerCase() + "'";
      } else {
        throw new java.lang.IllegalArgumentException("Unrecognized db vendor: " + dbVendor);
      }   
    
      cursor.executeQuery(sql);
    
      rs = cursor.getResultSet(); 
      if (Logger.getLogger().isRoleActive("debugRole")) {
        Logger.getLogger().debug("debugRole", "DBEntityStore", "DatabaseUtils.getColumns - allocated resultset " +    
            rs + " for cursor " + cursor, null);
      }
    
      // DB2 and MySQL rows are read by their own column labels, and rows from every other vendor
      // by column_name and data_type. A table with no catalog rows yields an empty map.
      while (rs != null && rs.next()) {
        String col = null;
        String type = null;
        if (dbVendor.toLowerCase().indexOf("db2") != -1) {
          col = rs.getString(DatabaseUtils.db2ColumnNameColumn);
          type = rs.getString(DatabaseUtils.db2TypeNameColumn);
        } else if (dbVendor.toLowerCase().indexOf("mysql") != -1) {
          col = rs.getString(DatabaseUtils.mysqlFieldColumn);
          type = rs.getString(DatabaseUtils.mysqlTypeColumn);
        } else {
          col = rs.getString("column_name");
          type = rs.getString("data_type");
        }      
        map.put(col.toLowerCase(),type);
      }  
      return map;
    } catch (AllocationException ae) {
      Logger.getLogger().debug("errorRole", "DBEntityStore", "Get columns: " + sql, null);
      throw ae;
    } catch (ServerNotAvailableException e) {
      Logger.getLogger().debug("errorRole", "DBEntityStore", "Get columns: " + sql, null);
      throw e;
    } catch (SQLException sqle) {    
      Logger.getLogger().debug("errorRole", "DBEntityStore", "Get columns: " + sql, null);
      // An SQLException lets the pool decide whether the database is down before it is rethrown;
      // allocation and server-unavailable errors are only logged.
      dbes.getConnectionPool().markServerDownIfRequired(sqle, con);
      throw sqle;
    } finally {
      releaseDBResources(new Object[] {rs, cursor},false,con,dbes.getConnectionPool());
    }              
  }
  
  /**
   * Builds a table name from the prefix and the class name parts, starting with the
   * short class name and adding package names while the name stays short enough.
   * @param prefix is the table name prefix
   * @param domainName is the name of the entityStore/domain
   * @param fullyQualifiedClassName is the name of the class
   * @return the table name
   */
  private static String getTableNameHelper(String prefix, String domainName, String fullyQualifiedClassName) {
    StringBuffer sb = new StringBuffer(maxNameLength);
    ArrayList ltok = new ArrayList(11);        
    StringTokenizer st = new StringTokenizer(fullyQualifiedClassName, ".");
    while (st.hasMoreTokens()) {
      ltok.add(st.nextToken());
    }

    // Tokens are used from the class name backwards. Example, prefix Ad and com.foo.MyEntity:
    // MyEntity gives length 10, foo gives FooMyEntity at 13, com gives ComFooMyEntity at 16, and
    // the result is AdComFooMyEntity.
    Collections.reverse(ltok);
    
    int curLength = prefix.length();
    for (Iterator it = ltok.iterator(); it.hasNext(); ) {
      String token = (String)it.next();
      // Only the first token may be cut to fit; any later token that would reach the limit ends
      // the loop, so package parts are added whole or not at all. Example with prefix Ad: a
      // 40-character class name is cut to 28, reaching 30, and nothing more is added.
      if (curLength != prefix.length() && ((curLength + token.length()) >= maxNameLength)) {
        break;
      }
      if ((curLength + token.length()) >= maxNameLength) {
        token = token.substring(0,maxNameLength-curLength);
      }
      // Each token goes to the front with its first letter upper-cased, which builds a camel-case
      // name.
      sb.insert(0,Character.toUpperCase(token.charAt(0)));
      sb.insert(1, token.substring(1));
      curLength += token.length();
    }
    sb.insert(0,prefix);
    return sb.toString();
  }
  
  /**
   * Produces INSERT INTO  table(a,b) VALUES(?,?), with two spaces after INTO. The column list
   * comes from the cache when present, but the question marks are always counted from the columns
   * passed in, so callers must pass the same Columns for a given table and database name every
   * time.
   */
  public static String getInsertPrepareStatement(String tableName, Columns columns, int dbSchema, String dbName) {
    StringBuffer sb = new StringBuffer(DatabaseUtils.INSERT_TABLE_STRING);
    sb.append(DatabaseUtils.BLANK_STRING);
    sb.append(tableName);
    sb.append(DatabaseUtils.BEGIN_PARENTHESIS_STRING);    
    synchronized (insertStatementCache) {
    if (insertStatementCache.containsKey(tableName + "|" + dbName)) {
      String columnString = (String)insertStatementCache.get(tableName + "|" + dbName);
      sb.append(columnString);
    } else {
      String columnString = getColumnNamesForInsert(columns,dbSchema);
      sb.append(columnString);
      synchronized (insertStatementCache) {
        if (!insertStatementCache.containsKey(tableName)) {
          insertStatementCache.put(tableName + "|" + dbName, columnString);
        }
      }
    }
    }
    sb.append(DatabaseUtils.END_PARENTHESIS_STRING);
    sb.append(DatabaseUtils.BLANK_STRING);
    sb.append(DatabaseUtils.VALUES_STRING);
    sb.append(DatabaseUtils.BEGIN_PARENTHESIS_STRING);
    String qmarks = DatabaseUtils.getQMarksForInsert(columns,dbSchema);
    sb.append(qmarks);
    sb.append(DatabaseUtils.END_PARENTHESIS_STRING);      
    return sb.toString();        
  }
  
  /**
   * Produces SELECT a,b  FROM table followed by whereClause as given, so the clause must bring its
   * own leading space, as getWhereClause's does. The column list uses the INSERT filter but is
   * cached separately.
   */
  public static String getSelectPrepareStatement(String tableName, Columns columns, String whereClause, int dbSchema, String dbName) {
    StringBuffer sb = new StringBuffer(1024);
    sb.append(DatabaseUtils.SELECT_TABLE_STRING);
    sb.append(DatabaseUtils.BLANK_STRING);
    synchronized (selectStatementCache) {
    if (selectStatementCache.containsKey(tableName + "|" + dbName)) {
      String columnString = (String)selectStatementCache.get(tableName + "|" + dbName);
      sb.append(columnString);
    } else {
      String columnString = getColumnNamesForSelect(columns,dbSchema);
      sb.append(columnString);
      synchronized (selectStatementCache) {
        if (!selectStatementCache.containsKey(tableName + "|" + dbName)) {
          selectStatementCache.put(tableName + "|" + dbName, columnString);
        }
      }
    }
    }
    sb.append(DatabaseUtils.BLANK_STRING);
    sb.append(DatabaseUtils.FROM_STRING);
    sb.append(tableName);
    sb.append(whereClause);
    return sb.toString();        
  }
  
  private static String getColumnNamesForSelect(Columns columns, int dbSchema) {
    return getColumnNamesForInsert(columns,dbSchema);
  }
  
  /**
   * Lists the keys of columns in iteration order. It leaves out any column whose mSchema is the
   * object schema of dbSchema's JavaSchemaMap, unless its key is the OBJECTMAP_COL_NAME constant
   * itself, compared by reference.
   */
  private static String getColumnNamesForInsert(Columns columns, int dbSchema) {
    StringBuffer sb = new StringBuffer(1024);
    for (Iterator it = columns.keySet().iterator(); it.hasNext(); ) {
      String columnName = (String)it.next();
      JavaSchemaMap snm = JavaSchemaMap.getJavaSchemaMap(dbSchema);
      if (columns.get(columnName).mSchema == snm.OBJECTSCHEMA && columnName != DatabaseUtils.OBJECTMAP_COL_NAME) {
        continue;
      }
      sb.append(columnName);
      if (it.hasNext()) {
        sb.append(DatabaseUtils.COMMA_STRING);
      }
    }
    // The comma is added before it is known whether the next column will be skipped, so a skipped
    // last column leaves a trailing comma: a, b and a skipped column give a,b, which is cut to
    // a,b. If every column is skipped the result is empty.
    if (sb.toString().endsWith(COMMA_STRING)) {      
      return sb.substring(0, sb.length() - 1);
    }
    return sb.toString();
  }

  public static String getColumnNames(List columns) {
    StringBuffer sb = new StringBuffer(1024);
    for (Iterator it = columns.iterator(); it.hasNext(); ) {
      sb.append((String)it.next());
      if (it.hasNext()) {
        sb.append(DatabaseUtils.COMMA_STRING);
      }
    }
    return sb.toString();
  }
  
  /**
   * Uses the same skip rule and key order as getColumnNamesForInsert, so for the same Columns it
   * yields one ? per listed column.
   */
  public static String getQMarksForInsert(Columns columns, int dbSchema) {
    StringBuffer sb = new StringBuffer();
    //create a prepared statement
    for (Iterator it = columns.keySet().iterator(); it.hasNext(); ) {
      String columnName = (String)it.next();        
      JavaSchemaMap snm = JavaSchemaMap.getJavaSchemaMap(dbSchema); 
      if (columns.get(columnName).mSchema == snm.OBJECTSCHEMA && columnName != DatabaseUtils.OBJECTMAP_COL_NAME) {
        continue;
      }
      sb.append(DatabaseUtils.QUESTIONMARK_STRING);
      if (it.hasNext()) {
        sb.append(DatabaseUtils.COMMA_STRING);
      }
    }      
    if (sb.toString().endsWith(COMMA_STRING)) {
      return sb.substring(0, sb.length() - 1);
    }
    return sb.toString();
  }
  
  /**
   * Produces UPDATE table SET a=?,b=? with no WHERE clause, which callers add themselves. The
   * row-lock hint is added only when dbSchema is 2.
   */
  public static String getUpdatePreparedStatement(String tableName, Columns columns, int dbSchema, String dbName) {
    StringBuffer sb = new StringBuffer(DatabaseUtils.UPDATE_TABLE_STRING);    
    sb.append(DatabaseUtils.BLANK_STRING);
    sb.append(tableName);
    // table hint for row-level locking
    if (dbSchema == 2) {
      sb.append(" WITH (ROWLOCK) ");
    }
    sb.append(DatabaseUtils.BLANK_STRING);
    sb.append(DatabaseUtils.SET_PARAMS_STRING);
    sb.append(DatabaseUtils.BLANK_STRING);
    synchronized (updateStatementCache) {
    if (updateStatementCache.containsKey(tableName + "|" + dbName)) {
      String columnString = (String)updateStatementCache.get(tableName + "|" + dbName);
      sb.append(columnString);
    } else {     
      String columnString = getColumnNamesForUpdate(columns, dbSchema);
      sb.append(columnString);
      synchronized (updateStatementCache) {
        if (!updateStatementCache.containsKey(tableName + "|" + dbName)) {
          updateStatementCache.put(tableName + "|" + dbName, columnString);
        }
      }
    }
    }    
    return sb.toString();
  }
  
  /**
   * Uses the same filter and comma trimming as getColumnNamesForInsert with =? after each name, so
   * bind positions follow the key order of columns.
   */
  public static String getColumnNamesForUpdate(Columns columns, int dbSchema) {
    StringBuffer sb = new StringBuffer(1024);
    for (Iterator it = columns.keySet().iterator(); it.hasNext(); ) {
      String columnName = (String)it.next();        
      JavaSchemaMap snm = JavaSchemaMap.getJavaSchemaMap(dbSchema);
      if (columns.get(columnName).mSchema == snm.OBJECTSCHEMA && columnName != DatabaseUtils.OBJECTMAP_COL_NAME) {
        continue;
      }
      sb.append(columnName);
      sb.append(DatabaseUtils.EQUALTO_STRING);
      sb.append(DatabaseUtils.QUESTIONMARK_STRING);
      if (it.hasNext()) {
        sb.append(DatabaseUtils.COMMA_STRING);
      }
    }
    if (sb.toString().endsWith(COMMA_STRING)) {
      return sb.substring(0, sb.length() - 1);
    }
    return sb.toString();
  }

  /**
   * Returns only the conditions, without the WHERE keyword: the names mID and mEntityStoreParent
   * give mID=? AND mEntityStoreParent=?. An empty iterator gives an empty string.
   */
  public static String getWhereClauseForUpdate(Iterator whereNames) {
    StringBuffer sb = new StringBuffer(1024);
    while (whereNames.hasNext()) {
      Object whereName = whereNames.next();
      sb.append(whereName);
      sb.append(DatabaseUtils.EQUALTO_STRING);
      sb.append(DatabaseUtils.QUESTIONMARK_STRING);
      if (whereNames.hasNext()) {
        sb.append(DatabaseUtils.AND_STRING);
      }
    }
    return sb.toString();
  }

  /**
   * Builds the table name from the short class name rather than the package path, and returns
   * DELETE FROM table with no WHERE clause, which callers append.
   */
  public static String getDeletePreparedStatement(String prefix, String domainName, String fullyQualifiedClassName) {
    String className = Strings.shortClassName(fullyQualifiedClassName);
    String tableName = getTableName(prefix,domainName,className);
    StringBuffer sb = new StringBuffer(DatabaseUtils.DELETE_ROW_STRING);
    sb.append(DatabaseUtils.BLANK_STRING);
    sb.append(tableName);
    return sb.toString();
  }

  public static String getPKConstraintName(String tableIndexName, int dbVendor) {
    // Cuts the name so that "_PK" still fits the vendor limit. With the default 30, 27 characters
    // plus "_PK" gives 30; DB2 allows 15 plus "_PK". Leading underscores are stripped
    // afterwards, so the result can be shorter.
    int colLength = maxNameLengthFor(dbVendor) - 3;
    StringBuffer sb = null;
    if (tableIndexName.length() > colLength) {
      sb = new StringBuffer(tableIndexName.substring(0, colLength));      
    } else {
      sb = new StringBuffer(tableIndexName);
    }
    sb.append("_PK");
    String constraintName = DatabaseUtils.filterUnderScore(sb.toString());
    return constraintName;
  }

  /**
   * Uses the default limit of 30.
   */
  public static String getTableIndexName(String tableName) {
    return getTableIndexName(tableName, 30);
  }

  /**
   * Keeps room for the four characters of _idx: with a limit of 30 the name is cut to 26, so a
   * 40-character table gives 26 characters plus _idx. Leading underscores are stripped last, which
   * can shorten the result further.
   */
  public static String getTableIndexName(String name, int maxLength) {
    int colLength = maxLength - 4;
    StringBuffer sb = null;
    if (name.length() > colLength) {
      sb = new StringBuffer(name.substring(0, colLength));
    } else {
      sb = new StringBuffer(name);
    }
    sb.append("_idx");
    String tableName = DatabaseUtils.filterUnderScore(sb.toString()); 
    return tableName;
  }

  public static String getCreateIndexString(String tableName, Iterator columns) {
    // UNKNOWN has no case in maxNameLengthFor, so it gets the default limit of 30.
    return getCreateIndexString(tableName,columns,DatabaseTypes.UNKNOWN);
  }

  /**
   * Example: table AdFoo with columns mID and mName on DB2 gives create index AdFoo_idx on
   * AdFoo(mID,mName). For DB2's limit of 18, any table name longer than 14 characters is cut. An
   * empty iterator gives an empty column list.
   */
  public static String getCreateIndexString(String tableName, Iterator indexColumns, int dbVendor) {
    int maxLength = maxNameLengthFor(dbVendor);
    StringBuffer sb = new StringBuffer();        
    sb.append("create index ");
    sb.append(getTableIndexName(tableName,maxLength));
    sb.append(" on ");
    sb.append(tableName);
    sb.append("(");
    while (indexColumns.hasNext()) {
      sb.append((String)indexColumns.next());
      if (indexColumns.hasNext()) {
        sb.append(",");
      }
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Joins table and index with a dot, as in drop index table.index; the index name is used as
   * given, not recomputed.
   */
  public static String getDropIndexString(String tableName, String indexName) {
    StringBuffer sb = new StringBuffer();
    sb.append("drop index ");
    sb.append(tableName);
    sb.append(".");
    sb.append(indexName);
    return sb.toString();
  }
  
  /**
   * Gets a pooled connection, retrying while the server is reported unavailable and discarding
   * connections that fail their test. The returned connection has autocommit off, except on
   * PostgreSQL where its setting is left alone. It belongs to the caller until handed back, for
   * example through releaseDBResources with releaseCon true.
   */
  public static JdbcConnection getConnection(DBEntityStore dbes) 
    throws SQLException, AllocationException {
    ConnectionPoolImpl pool = (ConnectionPoolImpl)dbes.getConnectionPool();
    if (null == pool) {
      throw new IllegalArgumentException("Can not use a destroyed domain");
    }
    JdbcConnection c = null;
    int retry = 0;
    int retry2 = 0;
    while (true) {
      try {
        c = (JdbcConnection)pool.getConnection();
      } catch (ServerNotAvailableException e) {                          
        // The first six unavailable errors each wait 50 milliseconds and try again; the seventh is
        // rethrown. The counter is not reset when a connection is later discarded after a failed
        // test.
        if (retry >= 6) {
          throw e;
        }
        ++retry;
        try {
          Thread.sleep(50);
        } catch (Exception ignore) {            
        }
        continue;
      }
      // after too many failed tests the connection is used untested
      if (retry2 >= 6) {
        break;
      }      
      try {
        // A connection whose test throws is removed from the pool, with removal errors ignored,
        // and the loop asks for another; at most six are tested and discarded before the next one
        // is taken untested.
        c.test();
        break;
      } catch (Exception sqle) {
      }
      try {
        pool.removeConnection(c);
      } catch (Exception ignore) {        
      }
      ++retry2;      
    }
    //Autocommit is only turned off when it is on, except on PostgreSQL
    if (!c.getVendor().equalsIgnoreCase("postgresql")) {
      if (c.getAutoCommit()) {
        c.setAutoCommit(false);
      }
    }
    // The configured database driver property and the underlying java.sql.Connection handle are
    // passed to JdbcConnection's unlock step before the connection is returned.
    String driver = dbes.getProperties().getProperty("tibcoadmin.database.driver");
    JdbcConnection.unlockMerantConnection((Connection)c.getHandle(), driver);      
    return c;
  }  
  
  /**
   * Runs one DDL statement on a new statement and commits it, ignoring any commit failure. The
   * statement is closed afterwards, but the connection is not returned to the pool.
   */
  public static void createTable(JdbcConnection con, String sql, ConnectionPool pool) throws SQLException {
    if (Logger.getLogger().isRoleActive("debugRole")) {
      Logger.getLogger().debug("debugRole", "DBEntityStore", "[CREATE TABLE SQL}:" + sql, null);
    }
    Statement cursor = null;
    try { 
      cursor = con.createStatement();
      if (Logger.getLogger().isRoleActive("debugRole")) {
        Logger.getLogger().debug("debugRole", "DBEntityStore", "DatabaseUtils.createTable - allocated cursor " +
            cursor + " for connection " + con + " for sql " + sql, null);
      }
      cursor.executeUpdate(sql);
      try {
        con.commit();
      } catch (Exception ignore) {
        //commit failures are ignored
      }
    } catch (SQLException sqle) {
      // On PostgreSQL a failed statement leaves the open transaction unusable, so it is committed,
      // which ends it, before the error is rethrown; other vendors get no extra step.
      if (con.getVendor().equalsIgnoreCase("postgresql")) {
        if (!con.getAutoCommit()) {
          con.commit();
        }
      }
      Logger.getLogger().debug("errorRole", "DBEntityStore", "[CREATE TABLE SQL}:" + sql, null);
      throw sqle;
    } finally {
      DatabaseUtils.releaseDBResources(new Object[] {cursor}, false,con,pool);            
    }
  }
  
  /**
   * Serializes a map as key=value pairs joined by semicolons, in the map's iteration order: {a=1,
   * b=2} gives a=1;b=2. Keys must be Strings, a null value throws IOException and a null map gives
   * null. For getStringHashMap to read the same pairs back, keys must not contain = or ; and
   * values must not contain ;.
   */
  public static String getString(Map m) throws IOException {
    if (m == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    for (Iterator itr = m.keySet().iterator(); itr.hasNext(); ) {
      String key = (String) itr.next();
      Object value = m.get(key);
      if (value == null) {
        throw new IOException("Cannot serialize Maps with null values");
      }
      String string = value.toString();
      sb.append(key);
      sb.append("=");
      sb.append(string);
      if (itr.hasNext()) {
        sb.append(";");
      }
    }
    return sb.toString();
  }
  
  /**
   * Joins the elements with semicolons, so [x, y] gives x;y. An empty list gives an empty string,
   * a null list gives null, and every element must be a String.
   */
  public static String getString(List l) {
    if (l == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    int i = 0;
    int len = l.size();
    for (Iterator itr=l.iterator();itr.hasNext();) {
      ++i;
      String s = (String) itr.next();
      sb.append(s);
      if (i < len) {
        sb.append(";");
      }
    }
    return sb.toString();
  }

  /**
   * Parses the getString(Map) format into m and returns m. A null string returns null rather than
   * m, while a blank string or the __EMPTY_TAG marker returns m unchanged.
   */
  public static Map getStringHashMap(Map m, String str) {
    if (str == null) {
      return null;
    }
    if (str.trim().length() == 0) {
      return m;
    }
    if (str.equals("__EMPTY_TAG")) {
      return m;
    }
    StringTokenizer st = new StringTokenizer(str, ";");
    while (st.hasMoreElements()) {
      String entry = (String) st.nextElement();
      // Each entry splits at its first =, so a=b=c gives key a and value b=c; an entry with no =
      // makes substring throw StringIndexOutOfBoundsException. A key spelled null, in any case, is
      // stored under the null key.
      int equals = entry.indexOf("=");
      String key = entry.substring(0,equals);
      if (key.equalsIgnoreCase("null")) {
        key = null;
      }
      String value = entry.substring(equals + 1);
      m.put(key, value);
    }
    
    return m;
  }
  
  /**
   * Adds each semicolon-separated part to l and returns l. StringTokenizer skips empty parts, so
   * x;;y adds only x and y. Null, blank and __EMPTY_TAG inputs behave as in getStringHashMap.
   */
  public static List getStringArrayList(List l, String str) {
    if (str == null) {
      return null;
    }
    if (str.trim().length() == 0) {
      return l;
    }
    if (str.equals("__EMPTY_TAG")) {
      return l;
    }
    StringTokenizer st = new StringTokenizer(str, ";");
    while (st.hasMoreElements()) {
      l.add((String) st.nextElement());
    }
    return l;
  }
  
  /**
   * Matches on the entity's ID only, with no parent condition.
   */
  public static String getWhereClause(Entity entity) {    
    return DatabaseUtils.getWhereClause(entity.getClass().getName(),entity.getID(),null);
  }
  
  /**
   * Strips all leading underscores: __EntityClassName becomes EntityClassName, and a name made
   * only of underscores becomes empty.
   */
  public static String filterUnderScore(String s) {        
    while (s.startsWith("_")) {
      s = s.substring(1);
    }
    return s;
  }
  
  /**
   * Cuts a name to at most 30 characters, whatever maxNameLength or the vendor is.
   */
  public static String trimFieldName(String name) { 
    if (name.length() > 30) {
      return name.substring(0, 30);
    } else {
      return name;
    }
  }
  
  public static String getColumnName(String colName) {
    return DatabaseUtils.filterUnderScore(colName);
  }
  
  /**
   * Reads a properties file by path; a missing file or a read error propagates to the caller.
   */
  public static Properties loadProps(String fname) throws Exception {
    Properties props = new Properties();
    FileInputStream in = new FileInputStream(fname);
    props.load(in);
    in.close();
    return props;
  }
  
  /**
   * Closes each Statement and ResultSet in array order and skips nulls, so callers pass a result
   * set before its statement. A close failure is logged and the loop goes on, while any other
   * object type throws IllegalArgumentException from inside the loop. When releaseCon is true and
   * both pool and connection are given, the connection goes back to the pool in a finally block.
   */
  public static void releaseDBResources(Object[] objs, boolean releaseCon, JdbcConnection con, ConnectionPool pool) 
    throws EntityStoreException, ServerNotAvailableException {
    Throwable latestE = null;
    for (int i = 0; objs != null && i < objs.length; ++i) {
      Object obj = objs[i];
      if (obj == null) {
        continue;
      }
      try {
        if (obj instanceof Statement) {
          Statement cursor = (Statement)obj;
          if (Logger.getLogger().isRoleActive("debugRole")) {
            Logger.getLogger().debug("debugRole", "DBEntityStore", 
                "Releasing cursor " + obj, null);
          }
          cursor.close();
        } else if (obj instanceof ResultSet) {
          ResultSet rs = (ResultSet)obj;
          if (Logger.getLogger().isRoleActive("debugRole")) {
            Logger.getLogger().debug("debugRole", "DBEntityStore", 
                "Releasing resultset " + obj, null);
          }
          rs.close();
        } else {
          throw new IllegalArgumentException("Cannot cleanup resource of type " + obj.getClass().getName());
        }       
      } catch (SQLException sqle) {
        Logger.getLogger().debug("errorRole", "DBEntityStore", Logger.getExceptionStackTrace(sqle),null);
      }      
    }
    try {
      if (latestE != null) {
        if (pool != null && con != null) {
          pool.markServerDownIfRequired(latestE, con);
        }
        throw new EntityStoreException("releaseDBResources", latestE);
      }
    } finally {
      if (releaseCon && pool != null && con != null) {
        if (Logger.getLogger().isRoleActive("debugRole")) {
                Logger.getLogger().debug("debugRole", "DBEntityStore", 
                    "Releasing connection " + con, null);
        }
        pool.returnObject(con);
      }
    }
  }
  
  /**
   * Builds  WHERE mID='id' and adds AND mEntityStoreParent='parent' when parentId is not null.
   * Values are quoted and escaped, so the id O'Brien becomes mID='O''Brien'. A null entityId stays
   * null after escaping, and StringBuffer appends it as the text null.
   */
  public static String getWhereClause(String fqcn, String entityId, String parentId) {
    StringBuffer sb = new StringBuffer(DatabaseUtils.WHERE_CLAUSE_STRING);
    sb.append(DatabaseUtils.ENTITYID_COLUMN_NAME);
    sb.append(DatabaseUtils.EQUALTO_STRING);
    sb.append(DatabaseUtils.SINGLE_QUOTE_STRING);           
    sb.append(escapeLiteral(entityId));
    sb.append(DatabaseUtils.SINGLE_QUOTE_STRING);
    if (parentId != null) {
      sb.append(DatabaseUtils.AND_STRING);
      sb.append(DatabaseUtils.ENTITY_PARENTID_COLUMN_NAME);
      sb.append(DatabaseUtils.EQUALTO_STRING);
      sb.append(DatabaseUtils.SINGLE_QUOTE_STRING);           
      sb.append(escapeLiteral(parentId));
      sb.append(DatabaseUtils.SINGLE_QUOTE_STRING);
    }
    return sb.toString();
  }

  /**
   * Doubles every single quote, as SQL string literals require, so it's becomes it''s; null comes
   * back as null.
   */
  private static String escapeLiteral(String value) {
    if (value == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(value.length() + 8);
    for (int i = 0; i < value.length(); ++i) {
      char c = value.charAt(i);
      if (c == SINGLE_QUOTE_CHAR) {
        sb.append(SINGLE_QUOTE_CHAR);
      }
      sb.append(c);
    }
    return sb.toString();
  }
  
  /**
   * Empties the three column-list caches, so the next INSERT, SELECT or UPDATE rebuilds its list
   * from the Columns passed in; table names and their owning entity types stay cached.
   */
  public static void cleanCache() {
    synchronized (insertStatementCache) {
      insertStatementCache.clear();
    }
    synchronized (selectStatementCache) {
      selectStatementCache.clear();
    }
    synchronized (updateStatementCache) {
      updateStatementCache.clear();
    }
  }
  
  /**
   * Returns 18 for DB2 and 30 for every other code.
   */
  private static int maxNameLengthFor(int dbVendor) {
    int colLength = 30;
    // Any vendor code other than DB2 gets 30.
    switch(dbVendor) {
      case DatabaseTypes.ORACLE: {
        colLength = 30;
        break;
      }
      case DatabaseTypes.DB2: {
        colLength = 18;
        break;
      }
    }
    return colLength;
  }
  
    /* this function return the currentSchema in DB2*/
    public static String getDB2CurrentSchema(JdbcConnection  con)
    {
    	Statement cursor = null;
    	ResultSet rs = null;
    	String currentSchema = null;
    	
    	try {
    		//getting the current schema details
    		String scheamQuery = "select current schema from sysibm.sysdummy1";
    		// Reads the DB2 current schema register through the one-row sysibm.sysdummy1 table. It
    		// returns null when no row comes back or the query fails. The statement and result set
    		// are closed, but the connection stays open with the caller.
    		cursor = con.createStatement(); 
    		rs = cursor.executeQuery(scheamQuery);
    		if (rs.next())
    		  currentSchema = rs.getString(1);
    		
    	} catch (SQLException e) {
    		return currentSchema;
    	}
    	finally {
    		releaseDBResources(
    		    new Object[] {rs,cursor},
    		    false, //do not return to the pool 
    		    null,  //no connection to mark down
    		    null //no connection pool
    		  );
    	}
    	return currentSchema;
    }
    

}
