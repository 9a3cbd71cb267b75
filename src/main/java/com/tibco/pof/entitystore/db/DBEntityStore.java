/*
 * Stores and loads the entities of one domain in a relational database through a pooled JDBC
 * connection. init must run first: it builds the pool from properties, detects the database
 * product, checks the table prefix and domain name, reads the schema version, and sets up the
 * stream handler, sequence name and init tables that later calls use. Each entity type maps to a
 * table named from the prefix, the domain name and the type. Search, lookup, count and URI methods
 * build SQL against those tables, add a row-lock hint on MSSQL, and treat a missing table as
 * empty. Schema methods create or extend entity tables, indexes, the list and map side tables and
 * an id sequence, with SQL that differs per product; a static cache of known table names is shared
 * by the existence checks.
 */
package com.tibco.pof.entitystore.db;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityHome;
import com.tibco.pof.entity.EntityIterator;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.impl.AbstractEntityIterator;
import com.tibco.pof.entity.impl.AppDomain;
import com.tibco.pof.entity.impl.DomainConfigImpl;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.AbstractEntityResultSet;
import com.tibco.pof.entitystore.AbstractEntityStore;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityResultSet;
import com.tibco.pof.entitystore.EntityTransaction;
import com.tibco.pof.entitystore.WrapperIOException;
import com.tibco.pof.entitystore.db.util.Column;
import com.tibco.pof.entitystore.db.util.Columns;
import com.tibco.pof.entitystore.db.util.DatabaseTypes;
import com.tibco.pof.entitystore.db.util.DatabaseUtils;
import com.tibco.pof.entitystore.db.util.JavaSchemaMap;
import com.tibco.pof.entitystore.rvtransactionnotifier.RVOverJMSTransactionNotifier;
import com.tibco.pof.entitystore.rvtransactionnotifier.RVTransactionNotifier;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Strings;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ConnectionPool;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.impl.ConnectionPoolImpl;
import com.tibco.runtime.pool.jdbc.JdbcConnection;
import com.tibco.runtime.pool.jdbc.JdbcConnectionFactory;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * DBEntityStore for POF database access
 */
public class DBEntityStore extends AbstractEntityStore
{
  /**
   * Driver family that init sets by passing the configured driver class name to getJdbCDriverType;
   * it is DatabaseTypes.UNKNOWN_DRIVER when no prefix there matches.
   */
  public int mJdbcDriverType;
  /**
   * Base name of the local id sequence; init combines it with prefix and domain through
   * DatabaseUtils.getTableName and upper-cases the result into mSequenceName.
   */
  public static final String LID_SEQUENCE_NAME = "LidSequence";
  public static final String LOG_CATEGORY = "DBEntityStore";
  /**
   * Table-name prefix from TABLENAME_DOMAIN_PREFIX; init refuses a missing, empty or
   * longer-than-two-character value. Every DatabaseUtils.getTableName call in this class pairs it
   * with mDomainName.
   */
  public String mDomainPrefix;
  /**
   * Set in init from the Domain property; the domain info table's mName row must hold the same
   * value, or getCurrentSchemaVersionNumber throws.
   */
  public String mDomainName;
  /**
   * Upper-cased sequence (or identity table) name set in init and used by createSequence,
   * dropSequence and getIdentityBefore.
   */
  public String mSequenceName;
  /**
   * Set in init from the database product name; it picks the SQL dialect in nearly every method,
   * such as row-lock hints, nullability keywords and sequence handling.
   */
  public int mDatabaseProductType;
  /**
   * Built in init once the product type is known; getInputStream and getInputStreamURIs call it
   * directly, so they need init to have run.
   */
  public InputStreamsAndDB mInputStreamsAndDB;
  /**
   * Schema version read in init; 0 means no version is known, and getCurrentSchemaVersionNumber
   * returns this field only when it is positive.
   */
  private int schemaVersionNumber = 0;
  /**
   * Null until initPofPool builds it and null again after destroy; isInitialized and
   * getConnectionPool report this state.
   */
  private ConnectionPoolImpl connectionPool = null;
  /**
   * Static, so all stores in the JVM share it; keys are table names and values are null.
   * isTableExistsInternal adds entries only when asked to cache, and dropTable removes them.
   */
  private static HashMap tableExistsCache = new HashMap();

  /**
   * Connection settings kept after init for debug logging and for completeProperties, which copies
   * them into new property sets.
   */
  private String driverClassName;
  private String url;
  private String username;
  private String password;
  private long waitTimeoutInterval;
  private long poolLogTimeInterval;

  /**
   * Single-element filter lists for lookups by id in getEntityInputStreamHelper; they are filled
   * once in the static block and passed on as read-only filters.
   */
  private static ArrayList idAttributeNames = new ArrayList(1);
  private static ArrayList idAttributeTypes = new ArrayList(1);

  /**
   * Single-element filter lists for lookups by name, used by getEntityInputStreamHelper and
   * getEntityInputStreams.
   */
  private static ArrayList nameAttributeNames = new ArrayList(1);
  private static ArrayList nameAttributeTypes = new ArrayList(1);

  public static final boolean NORMALIZE_LISTS = true;

  /**
   * Property naming the one- or two-character table prefix; completeProperties may replace it with
   * a generated one.
   */
  public static final String TABLENAME_DOMAIN_PREFIX =
                                              "TABLENAME_DOMAIN_PREFIX";

  /**
   * Property key holding the name of the pool properties file.
   */
  public static final String DOMAIN_PROPS_FILE_NAME =
                                              "DBPOOL_PROPS_FILE_NAME";

  /**
   * Current property keys for the connection; for driver, url, user and password the matching _OLD
   * key is read only when the current one is absent.
   */
  public static final String DB_DRIVER     = "tibcoadmin.database.driver";
  public static final String DB_DSN        = "tibcoadmin.database.url";
  public static final String DB_USER       = "tibcoadmin.database.username";
  public static final String DB_PWD        = "tibcoadmin.database.password";
  /**
   * Prefix marking driver-specific properties: initPofPool strips it and hands the rest of the
   * key, with its value, to the JDBC connection factory.
   */
  public static final String DB_PROPERTIES = "tibcoadmin.database.properties.";

  /**
   * Older keys kept as fallbacks for the four connection settings above.
   */
  public static final String DB_DRIVER_OLD = "database.default.driver";
  public static final String DB_DSN_OLD    = "database.default.url";
  public static final String DB_USER_OLD   = "database.default.username";
  public static final String DB_PWD_OLD    = "database.default.password";

  /**
   * Pool size limits, read through getIntProperty so a system property of the same name takes
   * precedence over props.
   */
  public static final String DB_MIN_CONS   = "tibcoadmin.database.minConnections";
  public static final String DB_MAX_CONS   = "tibcoadmin.database.maxConnections";

  /**
   * Pool timing settings in milliseconds, read through getLongProperty with the same
   * system-property precedence.
   */
  public static final String DB_EXPIRY_INTERVAL       = "tibcoadmin.database.expiryInterval";
  public static final String DB_RECONNECT_INTERVAL    = "tibcoadmin.database.reconnectInterval";
  public static final String DB_PING_INTERVAL         = "tibcoadmin.database.pingInterval";
  public static final String DB_WAIT_TIMEOUT_INTERVAL = "tibcoadmin.database.waitTimeoutInterval";
  public static final String DB_POOL_LOG_TIME_INTERVAL = "tibcoadmin.database.logInterval";

  /**
   * Read in init through getBooleanProperty into mUseShortURI, default false.
   */
  public static final String DB_USE_SHORT_URI = "tibcoadmin.database.useShortURI";

  /**
   * Defaults used when a pool size property is absent, empty or not a valid int.
   */
  public static final int DEFAULT_DB_MIN_CONS_VALUE = 0;
  public static final int DEFAULT_DB_MAX_CONS_VALUE = 10;

  public static final long DEFAULT_DB_EXPIRY_INTERVAL_VALUE          = 1800000; // 30 min in ms
  public static final long DEFAULT_DB_RECONNECT_INTERVAL_VALUE       = 5000;    // 5 sec in ms
  public static final long DEFAULT_DB_PING_INTERVAL_VALUE            = 300000;  // 5 min in ms
  public static final long DEFAULT_DB_WAIT_TIMEOUT_INTERVAL_VALUE    = 30000;   // 30 sec in ms
  public static final long DEFAULT_DB_POOL_LOG_TIME_INTERVAL_VALUE   = 900000;   // 15 min in ms

  /**
   * Fills the id and name filter lists once at class load, before any instance can run a lookup.
   */
  static
  {
    idAttributeNames.add("mID");
    idAttributeTypes.add(InternalEntity.CLASS_ID);

    nameAttributeNames.add("mName");
    nameAttributeTypes.add(InternalEntity.CLASS_NAME);
  }

  /**
   * Public single-element filter list on the id attribute, filled in the static block below.
   */
  public static ArrayList mQueryAttributeNames = new ArrayList(1);
  public static ArrayList mQueryAttributeTypes = new ArrayList(1);
  static
  {
    mQueryAttributeNames.add("mID");
    mQueryAttributeTypes.add(InternalEntity.CLASS_ID);
  }


  /**
   * Return the configuration URI, which is the Domain property.
   */
  public String getConfigurationURI(Properties props)
  {
    // An empty Domain value is refused like a missing one, so callers always get a non-empty URI.
    String url = props.getProperty("Domain");
    if((url == null) || (url.length() == 0))
    {
      throw new
        RuntimeException("Missing required property " + "Domain");
    }
    return url;
  }

  /**
   * Delegates with maxResults 0, which turns off the limit check in the four-argument form.
   */
  public Iterator searchEntities(Class entityType,
                                 String namePattern,
                                 EntityDomain domain)
    throws EntityStoreException
  {
    return searchEntities( entityType, namePattern, domain, 0);
  }

  /**
   * Returns the entities of one type whose name matches namePattern, using two borrowed
   * connections in turn: a COUNT query decides whether a positive maxResults is exceeded, then
   * SELECT * is read through DBEntityResultSet and each row becomes an Entity. Rows whose stream
   * throws IOException or ClassNotFoundException, or gives a null entity, are skipped, so the
   * result can be shorter than the count. A missing table gives an empty iterator.
   */
  public Iterator searchEntities(Class entityType,
                                 String namePattern,
                                 EntityDomain domain,
                                 int maxResults)
    throws EntityStoreException, SearchLimitException
  {
    ArrayList rows;

    String table_name = DatabaseUtils.getTableName( mDomainPrefix, mDomainName, entityType);
    if(domain == null)
    {
      throw new IllegalArgumentException("Cannot search for domains");
    }
    if(entityType == null)
    {
      throw new IllegalArgumentException("You must search on a specific entity Class");
    }

    // The same name filter clause is appended to this query and to the count query below, so both
    // see the same rows.
    StringBuffer query = new StringBuffer("SELECT * FROM ");
    query.append(table_name);
    if( mDatabaseProductType == DatabaseTypes.MSSQL)
    {
       // lock row, don't lock table, in ms sql
       query.append(" WITH (ROWLOCK) ");
    }
    // buildNameFilterClause puts the pattern into the SQL text as a quoted literal, unlike
    // searchEntityNames, which binds it as a parameter.
    query.append( buildNameFilterClause(namePattern));

    int row_count = 0;
    ResultSet results = null;
    Statement agent = null;
    JdbcConnection pool_connection = null;
    try
    {
      pool_connection = DatabaseUtils.getConnection( this );

      // The check bypasses the table cache, so a table dropped elsewhere is seen as missing;
      // returning from inside try still runs the finally block, which releases the connection.
      if (!isTableExistsInternal(connectionPool, pool_connection, table_name, "", false))
        return Collections.EMPTY_LIST.iterator();   // table does not exist in DB

      // COUNT on the mName column leaves out rows whose mName is NULL, as SQL defines for COUNT of
      // a column.
      StringBuffer query_count = new StringBuffer("SELECT COUNT(mName) FROM ");
      query_count.append(table_name);
      if ( mDatabaseProductType == DatabaseTypes.MSSQL)
      {
        query_count.append(" WITH (ROWLOCK) ");
      }
      query_count.append(buildNameFilterClause(namePattern));

      agent = pool_connection.createStatement();

      results = agent.executeQuery(query_count.toString());
      // A COUNT query always yields exactly one row, so the result of next() is not checked.
      results.next();
      row_count = results.getInt(1);
    }
    catch (SQLException sex)
    {
      getLogger().debug("errorRole", LOG_CATEGORY, "Count query failed: " + sex.toString(), null);
      // The pool first decides whether the failure means the server is down; the SQLException is
      // then wrapped for the caller.
      handleConnectionFailure( sex, pool_connection);
      throw new EntityStoreException("Error reading DB: " + sex.toString(), sex);
    }
    finally
    {
      // Frees the result set and statement and gives back the connection whether the count
      // succeeded, failed or the table was missing.
      DatabaseUtils.releaseDBResources( new Object[] { results, agent },
                              true, pool_connection, getConnectionPool());
    }

    // Example: maxResults 50 and 51 matching rows throw SearchLimitException with code POF-12100
    // in the locale of the domain's default context; maxResults 0 or less never throws.
    if( maxResults > 0 && row_count > maxResults)
    {
      getLogger().debug("debugRole", LOG_CATEGORY, "Max results exceeded (" + row_count + " / " + maxResults + ")", null);
      throw new SearchLimitException( domain.getDefaultAuthenticationContext().getLocale(), "POF-12100", maxResults, null);
    }
    // Sized to the count, although skipped rows can leave it shorter.
    rows = new ArrayList(row_count);

    // A second connection is borrowed because the first one went back to the pool in the finally
    // block above.
    pool_connection = null;
    DBEntityResultSet entityResultSet = null;
    try
    {
      pool_connection = DatabaseUtils.getConnection( this );
      entityResultSet = new DBEntityResultSet( pool_connection,
                                      null, query.toString(), this, domain, true);

      // Each row is turned into an EntityInputStream and then into an Entity.
      while( entityResultSet.next())
      {
        try
        {
        EntityInputStream eis = entityResultSet.getEntityInputStream();

        Entity ee = eis.getEntity();
        if (null != ee)
          rows.add( ee);
        }
        catch( IOException ioe) {}
        catch( ClassNotFoundException cne) {}
      }
    }
    catch (Exception sex)
    {
      // Any failure, including one while building DBEntityResultSet, is reported to the pool and
      // wrapped as EntityStoreException.
      handleConnectionFailure( sex, pool_connection);
      throw new EntityStoreException("Error reading DB: " + sex.toString(), sex);
    }
    finally
    {
      // Once the result set exists only it is closed, with close errors ignored; the connection is
      // released directly only when the result set was never built.
      if (null != entityResultSet)
        try { entityResultSet.close();} catch( Exception ex) {}
      else
        DatabaseUtils.releaseDBResources( null, true, pool_connection, getConnectionPool());
    }

    return rows.iterator();
  }

  /**
   * Delegates with maxResults 0, so no limit is applied.
   */
  public Iterator searchEntityNames(Class entityType,
                                    String namePattern,
                                    EntityDomain domain)
    throws EntityStoreException
  {
    return searchEntityNames( entityType, namePattern, domain, 0);
  }

  /**
   * Returns the matching entity names as strings. Unlike searchEntities, the pattern is bound as a
   * prepared-statement parameter, so quotes in it need no doubling. The count-then-read steps and
   * the limit rule are the same. Rows with a null name or the name "__EMPTY_TAG" are left out of
   * the result, though the count query still includes them.
   */
  public Iterator searchEntityNames(Class entityType,
                                    String namePattern,
                                    EntityDomain domain,
                                    int maxResults)
    throws EntityStoreException, SearchLimitException
  {
    String table_name = DatabaseUtils.getTableName( mDomainPrefix, mDomainName, entityType);

    if(domain == null)
    {
      throw new IllegalArgumentException("Cannot search for domains");
    }
    if(entityType == null)
    {
      throw new IllegalArgumentException("You must search on a specific entity Class");
    }

    StringBuffer query = new StringBuffer("SELECT mName FROM ");
    query.append(table_name);
    if ( mDatabaseProductType == DatabaseTypes.MSSQL)   // ms sql only
    {
       // lock row, don't lock table, in ms sql
       query.append(" WITH (ROWLOCK) ");
    }
    // getNameLikeClause adds the single ? only for a non-empty pattern other than "*", and both
    // setString calls below use the same test, so the placeholder and the binding stay paired.
    query.append( getNameLikeClause( namePattern));

    int row_count = 0;
    ResultSet results = null;
    PreparedStatement agent = null;
    JdbcConnection pool_connection = null;
    try
    {
      StringBuffer query_count = new StringBuffer(query.toString());
      // Example: the query starts "SELECT mName FROM ...", where characters 7 to 11 are "mName";
      // replacing range 7–12 gives "SELECT COUNT(mName) FROM ...". This depends on the exact text
      // begun above, so changing that start breaks the count query.
      query_count.replace( 7, 12, "COUNT(mName)");

      pool_connection = DatabaseUtils.getConnection( this );

      // As in searchEntities, a type whose table does not exist yet has no names.
      if (!isTableExistsInternal(connectionPool, pool_connection, table_name, "", false))
        return Collections.EMPTY_LIST.iterator();   // table does not exist in DB

      // Trimming here keeps the tests below equal to the trimmed test inside getNameLikeClause;
      // with " * " left untrimmed, the clause would have no ? but setString would still be called.
      namePattern = null == namePattern ? null : namePattern.trim();

      agent = pool_connection.prepareStatement(query_count.toString());
      // Example: pattern "ab*" is bound as "ab%", so the query matches names starting with "ab".
      if( namePattern != null && ! namePattern.equals("") && ! namePattern.equals("*") )    // any leading or trailing * in pattern are wildcard
        agent.setString( 1, namePattern.replace( '*', '%'));

      results = agent.executeQuery();
      results.next();
      row_count = results.getInt(1);
    }
    catch (SQLException sex)
    {
      getLogger().debug("errorRole", LOG_CATEGORY, "Count query failed: " + sex.toString(), null);
      handleConnectionFailure( sex, pool_connection);
      throw new EntityStoreException("Error reading DB: " + sex.toString(), sex);
    }
    finally
    {
      DatabaseUtils.releaseDBResources( new Object[] { results, agent }, true, pool_connection, getConnectionPool());
    }

    if( maxResults > 0 && row_count > maxResults)
    {
      getLogger().debug("debugRole", LOG_CATEGORY, "Max results exceeded (" + row_count + " / " + maxResults + ")", null);
      throw new SearchLimitException( domain.getDefaultAuthenticationContext().getLocale(), "POF-12100", maxResults, null);
    }
    ArrayList rows = new ArrayList(row_count);

    // The first phase's resources were released in its finally block; these variables are cleared
    // before the second phase reuses them.
    results = null;
    pool_connection = null;
    agent = null;
    try
    {
      // The second phase borrows a fresh connection, and the pattern is bound again under the same
      // test as the count query.
      pool_connection = DatabaseUtils.getConnection( this );
      agent = pool_connection.prepareStatement( query.toString());

      if( namePattern != null && ! namePattern.equals("") && ! namePattern.equals("*") )    // any leading or trailing * in pattern are wildcard
        agent.setString( 1, namePattern.replace( '*', '%'));

      results = agent.executeQuery();

      while (results.next())
      {
        String entity_name = results.getString(1);
        // Names are added in database order with no sorting.
        if( entity_name != null && ! entity_name.equals( "__EMPTY_TAG"))
          rows.add( entity_name);
      }
    }
    catch (SQLException sex)
    {
      handleConnectionFailure( sex, pool_connection);
      throw new EntityStoreException("Error reading DB: " + sex.toString(), sex);
    }
    finally
    {
      DatabaseUtils.releaseDBResources( new Object[] {results, agent}, true, pool_connection, getConnectionPool());
    }

    return rows.iterator();
  }



  /////////////////////////////////////////////////////////////////////////
  //////////// Name filter methods used by EntityStore queries ////////////
  /////////////////////////////////////////////////////////////////////////

  private String buildNameFilterClause( String namePattern)
  {
    // Returns "" or a WHERE clause with the pattern inlined. Example: "  o'b* " trims to "o'b*"
    // and becomes " WHERE mName LIKE 'o''b%'"; "a*b" becomes LIKE 'a%b', since every asterisk is
    // replaced. Null, empty or a lone "*" gives "", which matches every row.
    namePattern = null == namePattern ? null : namePattern.trim();

    String whereClause = "";
    if( namePattern != null && ! namePattern.equals("") && ! namePattern.equals("*"))    // empty or single * is no wildcard
    {
      StringBuffer whereBuffer = new StringBuffer(" WHERE mName LIKE '");
      // any other leading or trailing * in pattern are wildcard; quotes are doubled
      whereBuffer.append( namePattern.replace( '*', '%').replace( "'", "''"));
      whereBuffer.append( '\'');
      whereClause = whereBuffer.toString();
    }
    return whereClause;
  }

  // Get Prepared Statement string clause, and filter value is not right away appended in returned buffer
  private String getNameLikeClause( String namePattern)
  {
    // Must keep the same trim and the same empty and "*" tests as the binding code in
    // searchEntityNames; if they differ, the statement's ? count and the setString calls disagree
    // and execution fails.
    namePattern = null == namePattern ? null : namePattern.trim();

    String whereClause = "";
    if( namePattern != null && ! namePattern.equals("") && ! namePattern.equals("*"))
    {
      StringBuffer whereBuffer = new StringBuffer(" WHERE mName LIKE ?");
      whereClause = whereBuffer.toString();
    }
    return whereClause;
  }


  /**
   * Runs the superclass cleanup, then shuts down the pool and drops the reference, so
   * isInitialized reports false and a later init builds a fresh pool through initPofPool.
   */
  public void destroy()
  {
    super.destroy();

    if (connectionPool != null)
    {
      connectionPool.finalize();
      connectionPool = null;
    }
  }

  /**
   * Lets the pool judge from the throwable whether the database server should be marked down; with
   * no pool, before init or after destroy, nothing happens. Callers wrap and throw the original
   * error themselves afterwards.
   */
  private void handleConnectionFailure( Throwable th, JdbcConnection connection)
  {
    try
    {
      ConnectionPool pool = getConnectionPool();
      if( pool != null)
        pool.markServerDownIfRequired( th, connection);
    }
    catch (ServerNotAvailableException e)
    {
      // ServerNotAvailableException from the pool goes on to the caller instead of the original
      // error.
      throw e;
    }
  }

  //
  // return: boolean for if pool exists
  //
  public boolean isInitialized()
  {
    // The pool exists only between initPofPool and destroy.
    if( this.connectionPool == null)
      return false;
    return true;
  }

  public static boolean isDBEntityStoreAvailable()
  {
    return true;
  }

  /**
   * One time intialization for the EntityStore.
   */
  public void init(Properties props, AuthenticationContext context, ClassLoader embeddedLoader)
  {
    // Steps keep a fixed order: the driver class is read before initPofPool, which refuses a null
    // driver; the pool exists before a connection is borrowed; the product type is known before
    // InputStreamsAndDB is built with it; and the init tables and notifier come last.
    super.init(props, context, embeddedLoader);
    // Set only after every step succeeds; on success this method leaves the borrowed connection
    // alone, and on any failure the finally block gives it back.
    boolean released = false;

    JdbcConnection conn = null;
    try
    {
      if( getLogger().isRoleActive("debugRole"))
        getLogger().debug("debugRole",LOG_CATEGORY, " Initalize TurbineServices for db connection pooling ", null);

      // The current driver key is tried first and the older key only when it is absent.
      this.driverClassName = props.getProperty(DB_DRIVER);
      if (this.driverClassName==null)
      {
        // for backward compatible, try old name
        this.driverClassName = props.getProperty(DB_DRIVER_OLD);
      }
      // Computed from the driver class name alone, before any connection exists.
      this.mJdbcDriverType = getJdbCDriverType();

      // The pool is built only once; a repeated init keeps the existing pool and the settings it
      // was built with.
      if( connectionPool == null)
      {
        initPofPool( props);
      }

     // A system property of the same name takes precedence over props; only a value of "true", in
     // any case, turns short URIs on.
     this.mUseShortURI = getBooleanProperty( props, DBEntityStore.DB_USE_SHORT_URI, false);

      int ms_wait = 2000;               // retry wait in millisec
      int num_retry = 20;               // number times to retry
      int ms_conn_wait = 15*1000 ;      // check in 15 seconds for client to get a connection
      // Arguments are passed as retry count, per-attempt connection wait, then wait between
      // retries.
      conn = (JdbcConnection) getConnectionPool().getConnectionWithRetry( num_retry, ms_conn_wait, ms_wait);

      if (Logger.getLogger().isRoleActive("debugRole"))
        Logger.getLogger().debug("debugRole",LOG_CATEGORY, "DBEntityStore.init - retrieved connection " + conn, null);

      // The product name is lower-cased and trimmed so the product detection below matches
      // regardless of case, for example "PostgreSQL" becomes "postgresql".
      DatabaseMetaData metadata = ((Connection) conn.getHandle()).getMetaData();
      String dbName = metadata.getDatabaseProductName().toLowerCase();
      dbName = dbName.trim();

      if ( getLogger().isRoleActive("debugRole"))
      {
        getLogger().debug("debugRole",getLogCategory(), "Database Connection metedata is listed here .....", null);
        getLogger().debug("debugRole",getLogCategory(), "dataDefinitionIgnoredInTransactions: " + metadata.dataDefinitionIgnoredInTransactions(), null);
        getLogger().debug("debugRole",getLogCategory(), "dataDefinitionCausesTransactionCommit: " + metadata.dataDefinitionCausesTransactionCommit(), null);
        // These metadata methods are looked up by reflection on the driver's own metadata class;
        // when that class does not declare one, the Throwable is swallowed and the rest of this
        // block's lines are skipped, which affects only debug output.
        try
        {
        Class thisClass = metadata.getClass();
        Method DatabaseMajorVersionMethod = thisClass.getDeclaredMethod("getDatabaseMajorVersion", new Class[] {});
        getLogger().debug("debugRole",getLogCategory(), "getDatabaseMajorVersion: " + DatabaseMajorVersionMethod.invoke(metadata, new Object[] {}), null);
        Method DatabaseMinorVersionMethod = thisClass.getDeclaredMethod("getDatabaseMinorVersion", new Class[] {});
        getLogger().debug("debugRole",getLogCategory(), "getDatabaseMinorVersion: " + DatabaseMinorVersionMethod.invoke(metadata, new Object[] {}), null);
        Method JDBCMajorVersionMethod = thisClass.getDeclaredMethod("getJDBCMajorVersion", new Class[] {});
        getLogger().debug("debugRole",getLogCategory(), "getJDBCMajorVersion: " + JDBCMajorVersionMethod.invoke(metadata, new Object[] {}), null);
        Method JDBCMinorVersionMethod = thisClass.getDeclaredMethod("getJDBCMinorVersion", new Class[] {});
        getLogger().debug("debugRole",getLogCategory(), "getJDBCMinorVersion: " + JDBCMinorVersionMethod.invoke(metadata, new Object[] {}), null);
        Method supportsGetGeneratedKeys = thisClass.getDeclaredMethod("supportsGetGeneratedKeys", new Class[] {});
        getLogger().debug("debugRole",getLogCategory(), "supportsGetGeneratedKeys: " + supportsGetGeneratedKeys.invoke(metadata, new Object[] {}), null);
        Method supportsMultipleOpenResults = thisClass.getDeclaredMethod("supportsMultipleOpenResults", new Class[] {});
        getLogger().debug("debugRole",getLogCategory(), "supportsMultipleOpenResults: " + supportsMultipleOpenResults.invoke(metadata, new Object[] {}), null);
        Method supportsNamedParameters = thisClass.getDeclaredMethod("supportsNamedParameters", new Class[] {});
        getLogger().debug("debugRole",getLogCategory(), "supportsNamedParameters: " + supportsNamedParameters.invoke(metadata, new Object[] {}), null);
        } catch( Throwable exc) {}

        getLogger().debug("debugRole",getLogCategory(), "getDatabaseProductName: " + metadata.getDatabaseProductName(), null);
        getLogger().debug("debugRole",getLogCategory(), "getDatabaseProductVersion: " + metadata.getDatabaseProductVersion(), null);
        getLogger().debug("debugRole",getLogCategory(), "getDefaultTransactionIsolation: " + metadata.getDefaultTransactionIsolation(), null);
        getLogger().debug("debugRole",getLogCategory(), "getDriverMajorVersion: " + metadata.getDriverMajorVersion(), null);
        getLogger().debug("debugRole",getLogCategory(), "getDriverMinorVersion: " + metadata.getDriverMinorVersion(), null);
        getLogger().debug("debugRole",getLogCategory(), "getDriverName: " + metadata.getDriverName(), null);
        getLogger().debug("debugRole",getLogCategory(), "getDriverVersion: " + metadata.getDriverVersion(), null);
        getLogger().debug("debugRole",getLogCategory(), "getMaxCharLiteralLength: " + metadata.getMaxCharLiteralLength(), null);
        getLogger().debug("debugRole",getLogCategory(), "getMaxColumnNameLength: " + metadata.getMaxColumnNameLength(), null);
        getLogger().debug("debugRole",getLogCategory(), "getMaxColumnsInOrderBy: " + metadata.getMaxColumnsInOrderBy(), null);
        getLogger().debug("debugRole",getLogCategory(), "getMaxColumnsInTable: " + metadata.getMaxColumnsInTable(), null);
        getLogger().debug("debugRole",getLogCategory(), "getMaxConnections: " + metadata.getMaxConnections(), null);
        getLogger().debug("debugRole",getLogCategory(), "getMaxIndexLength: " + metadata.getMaxIndexLength(), null);
        getLogger().debug("debugRole",getLogCategory(), "getMaxRowSize: " + metadata.getMaxRowSize(), null);
        getLogger().debug("debugRole",getLogCategory(), "getMaxStatementLength: " + metadata.getMaxStatementLength(), null);
        getLogger().debug("debugRole",getLogCategory(), "getMaxStatements: " + metadata.getMaxStatements(), null);
        getLogger().debug("debugRole",getLogCategory(), "getMaxTableNameLength: " + metadata.getMaxTableNameLength(), null);
        getLogger().debug("debugRole",getLogCategory(), "supportsAlterTableWithAddColumn: " + metadata.supportsAlterTableWithAddColumn(), null);
        getLogger().debug("debugRole",getLogCategory(), "supportsDataDefinitionAndDataManipulationTransactions: " + metadata.supportsDataDefinitionAndDataManipulationTransactions(), null);
        getLogger().debug("debugRole",getLogCategory(), "supportsDataManipulationTransactionsOnly: " + metadata.supportsDataManipulationTransactionsOnly(), null);
        getLogger().debug("debugRole",getLogCategory(), "supportsMultipleTransactions: " + metadata.supportsMultipleTransactions(), null);
        getLogger().debug("debugRole",getLogCategory(), "supportsNonNullableColumns: " + metadata.supportsNonNullableColumns(), null);
        getLogger().debug("debugRole",getLogCategory(), "supportsSelectForUpdate: " + metadata.supportsSelectForUpdate(), null);
        getLogger().debug("debugRole",getLogCategory(), "supportsTransactions: " + metadata.supportsTransactions(), null);
        getLogger().debug("debugRole",getLogCategory(), "usesLocalFilePerTable: " + metadata.usesLocalFilePerTable(), null);
        getLogger().debug("debugRole",getLogCategory(), "usesLocalFiles: " + metadata.usesLocalFiles(), null);
      }

      if( getLogger().isRoleActive("debugRole"))
      {
        getLogger().debug("debugRole", LOG_CATEGORY, "Database propeties for Turbine Connection Pool are listed here ......", null);
        getLogger().debug("debugRole", LOG_CATEGORY, "DSN   : " + this.url, null);
        getLogger().debug("debugRole", LOG_CATEGORY, "DRIVER: " + this.driverClassName, null);
        getLogger().debug("debugRole", LOG_CATEGORY, "USER  : " + this.username, null);

        getLogger().debug("debugRole", LOG_CATEGORY,
            "Min Connection Size: " + this.connectionPool.getMinSize(), null);
        getLogger().debug("debugRole", LOG_CATEGORY,
            "Max Connection Size: " + this.connectionPool.getMaxSize(), null);
        getLogger().debug("debugRole", LOG_CATEGORY,
            "Expiry Interval        : " + this.connectionPool.getExpiryInterval() + " msec", null);
        getLogger().debug("debugRole", LOG_CATEGORY,
            "Reconnect Interval     : " + this.connectionPool.getServerReconnectInterval() + " msec", null);
        getLogger().debug("debugRole", LOG_CATEGORY,
            "Ping Interval          : " + this.connectionPool.getServerPingInterval() + " msec", null);
        getLogger().debug("debugRole", LOG_CATEGORY,
            "Wait Timeout Interval  : " + this.waitTimeoutInterval + " msec", null);
        getLogger().debug("debugRole", LOG_CATEGORY,
            "Pool Log Interval      : " + this.poolLogTimeInterval + " msec", null);
      }

      // The product type is decided from the lower-cased product name: 1 for Oracle, 2 for
      // Microsoft SQL Server, 3 for Sybase, 4 for DB2, 6 for PostgreSQL. Any other database stops
      // init.
      if( dbName.indexOf("oracle") != -1)
        mDatabaseProductType = DatabaseTypes.ORACLE;
      else if( dbName.indexOf("microsoft sql server") != -1)
        mDatabaseProductType = DatabaseTypes.MSSQL;
      else if( dbName.indexOf("sybase") != -1)
        mDatabaseProductType = DatabaseTypes.SYBASE;
      else if( dbName.indexOf("db2") != -1)
        mDatabaseProductType = DatabaseTypes.DB2;
      else if( dbName.indexOf("postgresql") != -1)
        mDatabaseProductType = DatabaseTypes.POSTGRES;
      else
        throw new RuntimeException(" Unknown Database product " + dbName  + ", may  not be supported ");

      // Example: "PA" passes, "PAB" is refused as longer than two characters, and a missing or
      // empty value is refused as well.
      mDomainPrefix = props.getProperty(TABLENAME_DOMAIN_PREFIX);
      if((mDomainPrefix == null) || (mDomainPrefix.length() == 0))
      {
        throw new
          RuntimeException("Missing required property " + TABLENAME_DOMAIN_PREFIX);
      }
      else if( mDomainPrefix.length() > 2)
        throw new
            RuntimeException( TABLENAME_DOMAIN_PREFIX + " can not be more than 2 characters ");

      // mDomainName comes from the Domain property, while the length limit below applies to the
      // name returned by getRepoServerName.
      mDomainName = props.getProperty("Domain");
      String domainName = getRepoServerName();
      int domainNameLength = domainName.length();
      if( domainNameLength > EntityDomain.MAX_DOMAIN_NAME_LENGTH)
        throw new RuntimeException( "Domain name \"" + domainName + "\" is too long. Only "
                                                    + EntityDomain.MAX_DOMAIN_NAME_LENGTH
                                                    + " characters are supported in a domain name");

      if( getLogger().isRoleActive("debugRole"))
        getLogger().debug("debugRole", LOG_CATEGORY, " Initializing InputStreams  ", null);
      String domainImplementation = getProperties().getProperty("DomainImplementation");
      // The version is stored in the field here; the static helper uses init's connection and does
      // not release it.
      schemaVersionNumber = getCurrentSchemaVersionNumber(connectionPool, conn, mDomainPrefix, mDomainName, domainImplementation);

      // Built only after mDatabaseProductType is set, since it receives the product type.
      mInputStreamsAndDB = new InputStreamsAndDB(	mDomainPrefix, mDomainName,
                                                  mDatabaseProductType, this);
      // Stored upper-cased; getIdentityBefore lower-cases it again for PostgreSQL's nextval
      // string.
      mSequenceName = DatabaseUtils.getTableName(
                                                   mDomainPrefix, mDomainName, LID_SEQUENCE_NAME).toUpperCase();
      // The init tables are created on the same connection that init borrowed above.
      PofInitializationDB db = new PofInitializationDB( this);
      db.createInitTables( conn);

      // Uses getDefaultTransactionNotifier, which picks the notifier class from the store's
      // properties.
      initTransactionNotifier();
      released = true;
    }
    catch(SQLException sex)
    {
      // Only SQLException is caught here; runtime errors such as the prefix or product checks
      // above pass through, and in every failure case the finally block gives the connection back.
      getConnectionPool().markServerDownIfRequired( sex, conn);
      EntityStoreException es = new EntityStoreException(
                                          getLogCategory(),
                                          sex);
      throw es;
    }
    finally
    {
      if( ! released)
        DatabaseUtils.releaseDBResources(null, true, conn, getConnectionPool());
    }
  }

  /**
   * Reads the connection settings and pool limits and builds the pool only when none exists yet;
   * the logger is set on every call. Needs driverClassName already set by init, as the null check
   * below includes it.
   */
  private void initPofPool( Properties props) throws RuntimeException
  {
    // Each of url, user and password falls back to its older key only when the current key is
    // absent.
    this.url = props.getProperty( DB_DSN);
    if(this.url == null)
      this.url = props.getProperty( DB_DSN_OLD);

    this.username = props.getProperty(DB_USER);
    if( this.username == null)
      this.username = props.getProperty( DB_USER_OLD);

    this.password = props.getProperty(DB_PWD);
    if( this.password == null)
      this.password = props.getProperty( DB_PWD_OLD);

    // Only a password value that exists is checked for decryption; an absent one fails the null
    // check below.
    if( this.password != null)
    {
      try
      {
        String vendor = System.getProperty("SECURITY_VENDOR");
        if ((vendor == null) || (vendor.length() == 0))
        {
          vendor = "j2se";
        }

        // Only values starting with '#' go through decrypt; any other value is used exactly as
        // given, and a decrypt failure is logged and thrown as EntityStoreException.
        if (this.password.startsWith("#"))
        {
          char[] decrypted = ObfuscationEngine.decrypt(this.password);
          this.password = new String(decrypted);
        }
      }
      catch (AXSecurityException ex)
      {
        getLogger().debug("errorRole", LOG_CATEGORY, "Database Repository init exception" + Logger.getExceptionStackTrace(ex), null);
        throw new EntityStoreException(  LOG_CATEGORY, ex);
      }
    }

    // All four settings are required; a missing one stops init with a RuntimeException before any
    // pool is built.
    if( this.url == null || this.driverClassName == null || this.username == null || this.password == null)
      throw new RuntimeException( " One of the dsn or driver or user or pwd are null in DBEntityStore. Please check property files or environment variables");

    // Example: a system property tibcoadmin.database.maxConnections=25 beats the same key in
    // props, and a value such as "ten" falls back to the default of 10.
    int minConnections = getIntProperty(props,DB_MIN_CONS,DEFAULT_DB_MIN_CONS_VALUE);
    int maxConnections = getIntProperty(props,DB_MAX_CONS,DEFAULT_DB_MAX_CONS_VALUE);
    long expiryInterval = getLongProperty(props,DB_EXPIRY_INTERVAL,DEFAULT_DB_EXPIRY_INTERVAL_VALUE);
    long reconnectInterval = getLongProperty(props,DB_RECONNECT_INTERVAL,DEFAULT_DB_RECONNECT_INTERVAL_VALUE);
    long pingInterval = getLongProperty(props,DB_PING_INTERVAL,DEFAULT_DB_PING_INTERVAL_VALUE);
    this.waitTimeoutInterval = getLongProperty(props,DB_WAIT_TIMEOUT_INTERVAL,DEFAULT_DB_WAIT_TIMEOUT_INTERVAL_VALUE);
    this.poolLogTimeInterval = getLongProperty(props,DB_POOL_LOG_TIME_INTERVAL,DEFAULT_DB_POOL_LOG_TIME_INTERVAL_VALUE);

    // Add any other driver specific properties
    Properties connectionProperties = new Properties();
    // Example: the key tibcoadmin.database.properties.loginTimeout is passed to the driver as
    // loginTimeout with its value.
    for (Enumeration e = props.keys(); e.hasMoreElements(); )
    {
      String key = (String)e.nextElement();
      if (key.startsWith(DB_PROPERTIES))
      {
        connectionProperties.put(key.substring(DB_PROPERTIES.length()), props.getProperty(key));
      }
    }

    // Guarded again, so a pool built earlier is never replaced.
    if( this.connectionPool == null)
    {
      JdbcConnectionFactory dbConn = new JdbcConnectionFactory(this.driverClassName,
                                                               this.url,
                                                               this.username,
                                                               this.password,
                                                               connectionProperties);

      this.connectionPool = new ConnectionPoolImpl();
      this.connectionPool.setMinSize( minConnections);
      this.connectionPool.setMaxSize( maxConnections);
      this.connectionPool.setExpiryInterval( expiryInterval);
      this.connectionPool.setServerReconnectInterval( reconnectInterval);
      this.connectionPool.setServerPingInterval( pingInterval);
      this.connectionPool.setDefaultWaitTimeoutInterval( waitTimeoutInterval);
      this.connectionPool.setConnectionFactory( dbConn);
    }
    // Set on every call, so the pool logs through this store's current logger even when the pool
    // already existed.
    this.connectionPool.setLogger( getLogger());
  }

  /**
   * Looks up the system property first, then props, then the default. Only "true", in any case,
   * gives true, so "yes" or "1" gives false; an empty value in props keeps defValue.
   */
  public static boolean getBooleanProperty(
    Properties props,
    String propertyName,
    boolean defValue)
  {
    boolean value = defValue;
    String property = System.getProperty(propertyName);

    if ((property == null) || (property.length() == 0))
    {
      property = props.getProperty(propertyName, String.valueOf(defValue));
    }

    if ((property != null) && (property.length() > 0))
    {
      value = new Boolean(property).booleanValue();
    }
    return value;
  }

  /**
   * Same lookup order as getBooleanProperty; a value Integer.parseInt refuses, such as "10k" or "
   * 5" with a leading space, falls back to defValue.
   */
  public static int getIntProperty(
    Properties props,
    String propertyName,
    int defValue)
  {
    int value = defValue;
    String property = System.getProperty(propertyName);

    if ((property == null) || (property.length() == 0))
    {
      property = props.getProperty(propertyName, String.valueOf(defValue));
    }

    if ((property != null) && (property.length() > 0))
    {
      try
      {
        value = Integer.parseInt(property);
      }
      catch (NumberFormatException nfe)
      {
        value = defValue;
      }
    }
    return value;
  }
  /**
   * Same lookup order; for example "30000" gives 30000 and an unparseable value gives defValue.
   */
  public static long getLongProperty(
    Properties props,
    String propertyName,
    long defValue)
  {
    long value = defValue;
    String property = System.getProperty(propertyName);

    if ((property == null) || (property.length() == 0))
    {
      property = props.getProperty(propertyName, String.valueOf(defValue));
    }

    if ((property != null) && (property.length() > 0))
    {
      try
      {
        value = Long.parseLong(property);
      }
      catch (NumberFormatException nfe)
      {
        value = defValue;
      }
    }
    return value;
  }
  /**
   * Milliseconds as read by initPofPool; 0 before the pool is set up.
   */
  public long getConnWaitTimeoutInterval()
  {
    return this.waitTimeoutInterval;
  }
  public long getPoolLogTimeInterval()
  {
    return this.poolLogTimeInterval;
  }

  /**
   * Builds a fresh transaction for each call and registers two object factories on it, both bound
   * to this store and the given domain.
   */
  public EntityTransaction getEntityTransaction( AuthenticationContext aCtx, Object tId, MutableDomain domain)
  {
    DBEntityTransaction dt = new DBEntityTransaction( aCtx, this, domain);

    dt.add( new DBEntityObjectFactory( this, dt, domain));
    dt.add( new DBInputStreamObjectFactory( this, dt, domain));
    return dt;
  }

  /**
   * Classifies the driver by class-name prefix, checked in order; a null or unmatched name gives
   * UNKNOWN_DRIVER. Example: "oracle.jdbc.driver.OracleDriver" gives ORACLE_THIN_DRIVER.
   */
  private int getJdbCDriverType()
  {
    if (driverClassName == null)
        return DatabaseTypes.UNKNOWN_DRIVER;
    else if (driverClassName.startsWith("tibcosoftwareinc.jdbc"))
        return DatabaseTypes.MERANT_DRIVER;
    else if (driverClassName.startsWith("oracle.jdbc.driver.OracleDriver"))
        return DatabaseTypes.ORACLE_THIN_DRIVER;
    else if (driverClassName.startsWith("weblogic.jdbc"))
      return DatabaseTypes.WEBLOGIC_DRIVER;
    else if (driverClassName.startsWith("sun.jdbc.odbc.JdbcOdbcDriver"))
      return DatabaseTypes.SUN_JDBC_DRIVER;
    else if (driverClassName.startsWith("com.sybase.jdbc"))
      return DatabaseTypes.SYBASE_JCONNECT_DRIVER;
    else if (driverClassName.startsWith("com.ibm.db2.jcc.DB2Driver"))
      return DatabaseTypes.DB2_THIN_DRIVER;
    else
        return DatabaseTypes.UNKNOWN_DRIVER;
  }

  /**
   * Looks up the stream by unique id through mInputStreamsAndDB and returns null when none is
   * stored; database errors reach the caller as an IOException wrapping the SQLException.
   */
  public InputStream getInputStream( String aUniqueId)
    throws IOException
  {
    InputStream is = null;
    try
    {
      if( getLogger().isRoleActive("debugRole"))
        getLogger().debug("debugRole",LOG_CATEGORY, " Fetching Stream for Unique ID " +
            aUniqueId, null);

      is = mInputStreamsAndDB.getStream( aUniqueId);
    }
    catch( SQLException se)
    {
      throw new WrapperIOException(se);
    }

    if( is == null && getLogger().isRoleActive("debugRole"))
      getLogger().debug("debugRole",LOG_CATEGORY, " getInputStream(): NO STREAMS associated with Unique ID " +
                                        aUniqueId, null);

    return is;
  }

  /**
   * Returns the value init stored when it is positive; otherwise it reads the domain info table on
   * each call with a freshly borrowed connection and does not store the result. SQL failures
   * return 0 after the pool's server check, and AllocationException is logged and rethrown.
   */
  public int getCurrentSchemaVersionNumber()
  {
    //check to see if we've previously cached the version number
    if( schemaVersionNumber > 0)
      return schemaVersionNumber;

    JdbcConnection conn = null;
    try
    {
      // Borrowed here and always given back in the finally block, whatever path the method takes.
      conn = DatabaseUtils.getConnection( this);

      if ( Logger.getLogger().isRoleActive( "debugRole"))
        Logger.getLogger().debug( "debugRole",LOG_CATEGORY,
                                  "DBEntityStore.getCurrentSchemaVersionNumber - retrieved connection "
                                  + conn, null);

      String domainImplementation = getProperties().getProperty("DomainImplementation");
      return getCurrentSchemaVersionNumber(connectionPool, conn, mDomainPrefix, mDomainName, domainImplementation);
    }
    catch(SQLException sqle)
    {
      connectionPool.markServerDownIfRequired( sqle, conn);
      return 0;
    }
    catch( AllocationException ae)
    {
      getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace( ae), null);
      throw ae;
    }
    finally
    {
      DatabaseUtils.releaseDBResources(null, true, conn, getConnectionPool());
    }
  }

  /**
   * Reads the version from the first row of the domain info table, named after the
   * DomainImplementation property; a missing table or a failed query gives 0. The row's mName must
   * equal mDomainName: an account holding another domain's info makes this throw
   * EntityStoreException, which is not caught here. conn belongs to the caller.
   */
  public static int getCurrentSchemaVersionNumber(
    ConnectionPool connectionPool,
    JdbcConnection conn,
    String mDomainPrefix, String mDomainName,
    String domainImplementation)
    throws ServerNotAvailableException
  {
    int schemaVersionNumber = 0;
    Statement sCursor = null;
    ResultSet rset = null;

    try
    {
      String tableName = DatabaseUtils.getTableName( mDomainPrefix, mDomainName, domainImplementation);
      // The cache is bypassed, so a table created since the last check is found.
      if (!isTableExistsInternal(connectionPool, conn, tableName, "", false))
        return 0;

      StringBuffer buffer = new StringBuffer();
      buffer.append( "select ");
      buffer.append( "mSchemaVersionNumber" );
      buffer.append( "," );
      buffer.append( "mName" );
      buffer.append( " from " );
      buffer.append( tableName );

      String query = buffer.toString();

      sCursor = conn.createStatement();
      if ( Logger.getLogger().isRoleActive( "debugRole"))
        Logger.getLogger().debug( "debugRole", "DBEntityStore", "DBEntityStore.getCurrentSchemaVersionNumber - allocated cursor " + sCursor + " for connection " + conn + " for sql " + query, null);

      rset = sCursor.executeQuery( query);
      if ( Logger.getLogger().isRoleActive( "debugRole"))
        Logger.getLogger().debug( "debugRole", "DBEntityStore", "DBEntityStore.getCurrentSchemaVersionNumber - allocated resultset " + rset + " for cursor " + sCursor, null);

      // An empty table leaves the version at 0.
      if ( rset.next())
      {
        schemaVersionNumber = rset.getInt( "mSchemaVersionNumber");
        String repoDomainName = rset.getString( "mName");
        // The message names the connection factory only when a pool was supplied.
        if (repoDomainName.equals( mDomainName) == false)
        {
          // don't allow different domains to share a repository name
          if (connectionPool != null)
            throw new EntityStoreException(
              "DBEntityStore",
              new Exception("Cannot connect to database "
                            + connectionPool.getConnectionFactory()
                            + " to access domain " + mDomainName
                            + " since DB account holds information for domain "
                            + repoDomainName));
          else
            throw new EntityStoreException(
              "DBEntityStore",
              new Exception("Cannot connect to database to access domain "
                            + mDomainName
                            + " since DB account holds information for domain "
                            + repoDomainName));
        }
      }
    }
    catch(SQLException sqle)
    {
      if ( connectionPool != null)
        connectionPool.markServerDownIfRequired( sqle, conn);
      return 0;
    }
    finally
    {
      // The flag is false here, where the connection belongs to the caller, and true in the
      // methods that borrow their own connection.
      DatabaseUtils.releaseDBResources( new Object[] { rset, sCursor },
                                        false, conn, connectionPool);
    }
    return schemaVersionNumber;
  }


  /**
   * Writes svr into the domain info table: it updates the row whose mName is the Domain property
   * when the table exists, and otherwise creates the table and inserts the first row. Both paths
   * commit explicitly. The insert leaves LastCommitNumber unset, so getLastCommitNumber reads it
   * as 0 until other code writes it. The schemaVersionNumber field is not changed.
   */
  public void setCurrentSchemaVersionNumber( int svr)
  {
    JdbcConnection conn = null;
    PreparedStatement sCursor = null;
    Statement stmt = null;
    try
    {
      String domainImplementation = getProperties().getProperty("DomainImplementation");
      String domainName = getProperties().getProperty("Domain");
      String tableName = DatabaseUtils.getTableName(mDomainPrefix, mDomainName, domainImplementation);

      conn = DatabaseUtils.getConnection(this);
      if ( getLogger().isRoleActive("debugRole"))
        getLogger().debug("debugRole", getLogCategory(), "DBEntityStore.setCurrentSchemaVersionNumber - retrieved connection " + conn, null);

      // An empty where string makes the probe "WHERE 1 = 2", which needs no particular column; a
      // positive result is cached.
      if( isTableExists( conn, tableName, ""))
      {
        String updateStmt =
          "update " + tableName + " set mSchemaVersionNumber = ? where mName = ?";
        sCursor = conn.prepareStatement(updateStmt);
        if( getLogger().isRoleActive("debugRole"))
          getLogger().debug("debugRole", getLogCategory(),
          				"DBEntityStore.setCurrentSchemaVersionNumber() - allocated cursor " + sCursor, null);

        sCursor.setInt(1, svr);
        sCursor.setString(2, domainName);
        sCursor.executeUpdate();
        conn.commit();
      }
      else
      {
        // Column types for the int columns come from the product's JavaSchemaMap, so the DDL fits
        // the detected database.
        JavaSchemaMap schemaMap = JavaSchemaMap.getJavaSchemaMap( mDatabaseProductType);

        // The primary key uses the entity name column, through getPrimaryKeyClause(true).
        StringBuffer buffer = new StringBuffer( "CREATE TABLE ");
        buffer.append(" ");
        buffer.append( tableName);
        buffer.append("(");
        buffer.append("mSchemaVersionNumber");
        buffer.append(" ");
        buffer.append(schemaMap.getSchema( int.class, "mSchemaVersionNumber"));
        buffer.append(",");
        buffer.append("mName");
        buffer.append(" ");
        buffer.append("VARCHAR(255) not NULL");
        buffer.append(",");
        buffer.append( "LastCommitNumber");
        buffer.append(" ");
        buffer.append(schemaMap.getSchema( int.class, "LastCommitNumber"));
        buffer.append(",");
        buffer.append( " constraint " + DatabaseUtils.getPKConstraintName( tableName, mDatabaseProductType));
        buffer.append( getPrimaryKeyClause( true));
        buffer.append(")");

        String sqlString = buffer.toString();
        stmt = conn.createStatement();
        if ( getLogger().isRoleActive("debugRole"))
          getLogger().debug( "debugRole", getLogCategory(), "DBEntityStore.setCurrentSchemaVersionNumber() - allocated cursor " + stmt + " for connection " + conn + " for sql " + sqlString, null);

        // The DDL runs on its own statement, which is closed before the insert prepares a new one.
        stmt.executeUpdate(sqlString);
        stmt.close();

        // Only mName and the version are inserted, so LastCommitNumber starts unset.
        sqlString = " insert into " + tableName
                       + "(mName, mSchemaVersionNumber) values (?,?)";
        sCursor = conn.prepareStatement(sqlString);
        if( getLogger().isRoleActive("debugRole"))
          getLogger().debug("debugRole", getLogCategory(),
          				"DBEntityStore.setCurrentSchemaVersionNumber() - allocated cursor " + sCursor, null);

        String domainNameStr = domainName;
        sCursor.setString(1, domainNameStr);
        sCursor.setInt(2, svr);
        sCursor.executeUpdate();
        conn.commit();
      }
    }
    catch(SQLException sqle)
    {
      // Failures are reported to the pool and rethrown, unlike the read path, which returns 0.
      connectionPool.markServerDownIfRequired( sqle, conn);
      throw new EntityStoreException("DBEntityStore", sqle);
    }
    finally
    {
      DatabaseUtils.releaseDBResources( new Object[] { sCursor, stmt }, true, conn, getConnectionPool());
    }
  }

  /**
   * Returns an iterator over stored stream URIs that start with the prefix, or null when there are
   * none or when the query fails; SQL errors are only logged.
   */
  public Iterator getInputStreamURIs( String aUniqueIdPrefix)
  {
    Iterator it = null;
    try
    {
      if( getLogger().isRoleActive("debugRole"))
        getLogger().debug("debugRole",LOG_CATEGORY, " Fetching Streams for Unique ID starting with " +
            aUniqueIdPrefix, null);

      it = mInputStreamsAndDB.getStreamURIS( aUniqueIdPrefix);
    }
    catch( SQLException se)
    {
      getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace( se), null);
    }

    if( it == null && getLogger().isRoleActive("debugRole"))
      getLogger().debug("debugRole",LOG_CATEGORY, " getInputStreamURIs(): NO STREAMS started with " +
                                        aUniqueIdPrefix, null);

    return it;
  }

  /**
   * Runs SELECT * on the type's table, filtered by equality on each filter attribute. A caller's
   * connection is never released here, and DBEntityResultSet receives false as its ownership flag;
   * a connection borrowed here goes to the result set with true and is released here only when
   * building fails. A missing table gives an empty AbstractEntityResultSet.
   */
  private EntityResultSet getEntityResultSet( List resultAttributes,
                                      List resultAttributeTypes,
                                      List filterAttributes,
                                      List filterAttributeTypes,
                                      List filterAttributeValues,
                                      String aEntityType,
                                      Entity ctxParent,
                                      EntityDomain aDomain,
                                      JdbcConnection usingConnection )
    throws EntityStoreException
  {
    EntityResultSet erset = null;

    // a connection passed in by the caller is never released here
    boolean finished = (usingConnection != null);
    String GASql = null;		// '<null>' in exception messages

    JdbcConnection conn = usingConnection;
    try
    {
      if ( conn == null)
        conn = DatabaseUtils.getConnection( this);

      // The table is named from the short class name of the entity type, with prefix and domain.
      String aTableName = DatabaseUtils.getTableName( mDomainPrefix, mDomainName,
                                                Strings.shortClassName(aEntityType));

      // A null where string becomes "WHERE 1 = 2"; the empty result set returned here needs no
      // connection, and the finally block releases a borrowed one.
      if( ! isTableExists( conn, aTableName, null))
        return ( erset = new AbstractEntityResultSet( this, aDomain));

      GASql = "SELECT * FROM " + aTableName;

    	if( mDatabaseProductType ==  DatabaseTypes.MSSQL)
    	{
      	// lock row, don't lock table, in ms sql
      	GASql = GASql + " WITH (ROWLOCK) ";
    	}

      // With null filter values getWhereClause returns "", so the query reads the whole table.
      String whereClause = getWhereClause( filterAttributes, filterAttributeTypes, filterAttributeValues, null);
      if( whereClause != null && whereClause.length() > 0)
      {
        GASql = GASql + " " + whereClause;
      }

      if( getLogger().isRoleActive("debugRole"))
                getLogger().debug("debugRole", getLogCategory(), "Query in getEntityAttributes with sql " + GASql, null);

      // The last argument tells the result set whether the connection was borrowed here.
      erset = new DBEntityResultSet( conn, resultAttributes, GASql, this, aDomain,
                                     ( usingConnection == null));

      // From here the result set owns the connection, so the finally block must not release it.
      finished = true;
    }
    catch( Throwable th)
    {
      // Any Throwable, runtime errors included, is reported to the pool and wrapped with the SQL
      // text in the message.
      handleConnectionFailure( th, conn);
      getLogger().debug("errorRole", getLogCategory(), "Getting attributes with SQL: " + GASql, null);
      EntityStoreException ese = new EntityStoreException( GASql + ": " + th.toString());
      ese.setCause( th);
      throw ese;
    }
    finally
    {
      if( ! finished)
        DatabaseUtils.releaseDBResources(null, true, conn, getConnectionPool());
    }

    return erset;
  }

  /**
   * This will be called when a client uninstalls or deletes a domain for good.
   * The EntityStore is responsible for Optionally cleaning up repository
   * resources allocated by the EntityStore instance that correspond to the
   * domain.
   */
  public void uninstall(AuthenticationContext actx, EntityDomain ed)
  {
    // Drop order: each entity home's table, the domain info table, the EntityHome table, the
    // stream table, the list and map tables, the domain info table again with an unfiltered check,
    // then the sequence, and last DatabaseUtils.cleanCache.
    super.uninstall(actx, ed);

    // Might as well cleanup the Home tables as well
    java.util.Iterator it = ed.getEntityHomes().iterator();
    while( it.hasNext())
    {
      EntityHome eh = (EntityHome)it.next();
      String homeName = eh.getName();
      // Example: a home named "a.b.Widget" maps to the table for "Widget".
      int index = homeName.lastIndexOf( ".");
      if( index != -1) homeName = homeName.substring( index + 1);
      String table_name = DatabaseUtils.getTableName( mDomainPrefix, mDomainName, homeName);

      // This check filters on the entity id column; a missing table and a failed probe both give
      // false, and dropTable swallows its own errors, so uninstall goes on.
      if (isTableExists(table_name, this))
        dropTable(table_name, this);
    }

    // Drop the Domain Info table now
    String domainImplementation = getProperties().getProperty("DomainImplementation");
    String domain_table_name;

    // Any exception while dropping the domain info table here is ignored; the unfiltered check
    // below tries again.
    try
    {
      domain_table_name = DatabaseUtils.getTableName( mDomainPrefix, mDomainName,
          domainImplementation);
      if (isTableExists(domain_table_name, this))
        dropTable(domain_table_name, this);
    }
    catch (Exception ex ) { }

    // The EntityHome table is named from the EntityHome class, not from a string.
    domain_table_name = DatabaseUtils.getTableName( mDomainPrefix, mDomainName,
                                                    EntityHome.class);
    if (isTableExists(domain_table_name, this))
      dropTable(domain_table_name, this);

    // Drop the Input Stream table as well
    domain_table_name = new InputStreamsAndDB(  mDomainPrefix, mDomainName,
                                                mDatabaseProductType,
                                                this).mTableName;
    // A new InputStreamsAndDB is built only to read its table name.
    if (isTableExists(domain_table_name, this))
      dropTable(domain_table_name, this);

    if (isTableExists(this.getListTableName(), this))
      dropTable(this.getListTableName(), this);

    if (isTableExists(this.getMapTableName(), this))
      dropTable(this.getMapTableName(), this);


    // The domain info table is checked again without the id-column filter: the filtered check
    // above fails on a table lacking that column and reports it missing, while the unfiltered form
    // uses WHERE 1 = 2, which names no column.
    domain_table_name = DatabaseUtils.getTableName( mDomainPrefix, mDomainName,
                                                    domainImplementation);

    if (isTableExistsUnfiltered(domain_table_name, this))
      dropTable(domain_table_name, this);

    // Drops the sequence or the identity table, depending on the product.
    dropSequence();

    // Runs after every drop, so cached table data does not outlive the dropped tables.
    DatabaseUtils.cleanCache();
  }

	/**
	 * Returns " PRIMARY KEY (column)" with the entity name column when byName is true and the
	 * entity id column otherwise; getCreationSql passes hasEmptyKey, so KeyByName types are keyed
	 * by name.
	 */
	private String getPrimaryKeyClause( boolean byName)
	{
		StringBuffer pkc = new StringBuffer( " PRIMARY KEY ");

  	pkc.append( "(");

  	// The column names come from DatabaseUtils constants, so this clause always matches the key
  	// columns that getCreationSql marks NOT NULL.
  	if( byName)
  	{
    	pkc.append( DatabaseUtils.ENTITYNAME_COLUMN_NAME);
  	}
  	else
  	{
    	pkc.append( DatabaseUtils.ENTITYID_COLUMN_NAME);
  	}

  	pkc.append( ")");

  	return pkc.toString();
	}


  /**
   * Makes the type's table match the entity's columns: an existing table gets an ALTER adding only
   * the columns it lacks, and a new table gets CREATE plus one index. When the ALTER has nothing
   * to add, sql is null and nothing runs. SQL errors are logged with the statement text and
   * rethrown.
   */
  public void createSchema( JdbcConnection conn, Entity entity)
    throws SQLException, ServerNotAvailableException
  {
    String tableName = DatabaseUtils.getTableName( mDomainPrefix, mDomainName, entity);

    // check whether table exists already
    String sql = new String();
    boolean indexNeeded = false;
    try
    {
      // This check filters on the entity id column and uses the shared cache.
      if( isTableExists( conn, tableName))
      {
        Columns columns = DatabaseUtils.getColumns( entity, true, mDatabaseProductType, true);
        sql = getAlterTableSql( conn, tableName, columns, mDatabaseProductType);
      }
      else
      {
        // Only a newly created table gets the secondary index; an altered table keeps the indexes
        // it has.
        indexNeeded = true;
        Columns columns = DatabaseUtils.getColumns( entity, true, mDatabaseProductType, true);
        sql = getCreationSql( tableName, columns, KeyByName.class.isAssignableFrom( entity.getEntityType()));
      }

      if( sql != null)
      {
        DatabaseUtils.createTable( conn, sql, getConnectionPool());
        if( indexNeeded)
        {
          // The index goes on whichever key column is not the primary key: the id column for
          // KeyByName types and the name column for the rest.
          List keyColumns = new ArrayList();
          if( KeyByName.class.isAssignableFrom( entity.getEntityType()))
            keyColumns.add( DatabaseUtils.ENTITYID_COLUMN_NAME);
          else
            keyColumns.add( DatabaseUtils.ENTITYNAME_COLUMN_NAME);
          sql = DatabaseUtils.getCreateIndexString( tableName,
                                  keyColumns.iterator(),
                                  mDatabaseProductType);

	        // On Oracle the index is created with NOLOGGING appended.
	        if( mDatabaseProductType == DatabaseTypes.ORACLE)
    	    {
            sql += " NOLOGGING";
    	    }
          // createIndex swallows its own failures, so a failed index does not fail createSchema.
          createIndex( conn, sql);
        }
        // Only for driver type 11 on MSSQL does this method commit; with any other combination it
        // issues no commit.
        if( getJdbCDriverType() == 11
            && mDatabaseProductType == DatabaseTypes.MSSQL)
        {
          conn.commit();
        }
      }
    }
    catch( SQLException se)
    {
      // The failing statement is logged before the exception goes back to the caller.
      getLogger().debug("errorRole", LOG_CATEGORY,
                                        "[Create Schema] Exception SQL " + sql + ":" + Logger.getExceptionStackTrace(se), null);
      throw se;
    }
  }

  /////////////////////// ////////////////////////
  // DB specific utility methods
  private String getCreationSql( String table_name, Columns attrs, boolean hasEmptyKey)
  {
    // Builds CREATE TABLE from the column map in its iteration order. Object-schema columns are
    // skipped except the one named objectmap. Nullability is forced on the key: with hasEmptyKey
    // (KeyByName types) the name column is NOT NULL, otherwise the id column is, and this writes
    // back into the caller's Column objects. Nullable columns get NULL except on DB2, where
    // nullability is left unstated.
    StringBuffer buffer = new StringBuffer("CREATE TABLE ");
    buffer.append(table_name);
    buffer.append( "(");

    for (Iterator iter = attrs.keySet().iterator(); iter.hasNext();)
    {
      String colName = (String)iter.next();
      Column column = attrs.get(colName);

      String schema = column.mSchema;
      JavaSchemaMap javaschemaMap = JavaSchemaMap.getJavaSchemaMap(mDatabaseProductType);
      // Skipped columns add no text, so a skip at the end can leave a trailing comma, which the
      // constraint step below deals with.
      if( schema == javaschemaMap.OBJECTSCHEMA && colName != "objectmap" )
        continue;

      // On DB2 the mName column uses the index string schema in place of its own schema.
      if( mDatabaseProductType == DatabaseTypes.DB2 && "mName".equals(colName) )
      {
        schema = javaschemaMap.INDEXSTRINGSCHEMA;
      }
      buffer.append(colName);
      buffer.append(" ");
      buffer.append( schema );
      buffer.append(" ");

      // The flag set here is read by the nullability step just below and remains set on the
      // caller's Column.
      if (hasEmptyKey && colName.equals( DatabaseUtils.ENTITYNAME_COLUMN_NAME))
      {
        column.isNullable = false;    // Emtpy key
      }

      if (!hasEmptyKey && colName.equals( DatabaseUtils.ENTITYID_COLUMN_NAME))
      {
        column.isNullable = false;    // valued key
      }

      // Example on a product other than DB2: a nullable column c of type X is written as "c X
      // NULL ".
      if( column.isNullable)
      {
        if( mDatabaseProductType != DatabaseTypes.DB2 )
          buffer.append(" NULL ");
      }
      else
      {
        buffer.append(" NOT NULL ");
      }


      if (iter.hasNext())
        buffer.append(",");
    }
    // The column list may already end with a comma when trailing columns were skipped; a comma is
    // added before the constraint only when it does not.
    buffer.append( (buffer.charAt( buffer.length() - 1) == ',' ? " " : " ,") + "constraint " + DatabaseUtils.getPKConstraintName( table_name, mDatabaseProductType));
    // The key clause follows the constraint name; for hasEmptyKey true it keys on the name column,
    // matching the NOT NULL forced above.
    buffer.append( getPrimaryKeyClause( hasEmptyKey));
    buffer.append(")");
    return buffer.toString();
  }

  private String getAlterTableSql( JdbcConnection conn, String table_name, Columns attrs, int databaseProdType) throws SQLException
  {
    // Returns an ALTER TABLE adding every column the table lacks, or null when there is none.
    // Existing columns are looked up by the lower-cased column name. Object-schema columns other
    // than objectmap are never added. Columns already present are not altered.
    HashMap columnSet = DatabaseUtils.getColumns( conn, table_name, this);    // Gets the current column names
    StringBuffer buffer = new StringBuffer("ALTER TABLE ");
    buffer.append(table_name);
    buffer.append( " ");
    // Oracle adds the columns in parentheses; DB2 and PostgreSQL repeat ADD per column.
    boolean useParenthesis = (databaseProdType == DatabaseTypes.ORACLE);
    boolean addEach = (mDatabaseProductType == DatabaseTypes.DB2) || (mDatabaseProductType == DatabaseTypes.POSTGRES);
    if( ! addEach)
    {
      buffer.append("ADD");
      buffer.append(" ");
    }

    if( useParenthesis)
      buffer.append("(");

    // Shapes for new columns a and b: Oracle "ALTER TABLE T ADD (a X  NULL ,b Y  NULL )",
    // PostgreSQL "ALTER TABLE T ADD a X  NULL ,ADD b Y  NULL ", DB2 "ALTER TABLE T ADD a X ADD b Y
    // ", others "ALTER TABLE T ADD a X  NULL ,b Y  NULL ".
    boolean addTail=false;
    for (Iterator iter = attrs.keySet().iterator(); iter.hasNext();)
    {
      String colName = (String)iter.next();
      Column column = attrs.get(colName);

      String schema = column.mSchema;
      // A column found among the existing ones, or an object-schema column not named objectmap,
      // adds no text and no separator.
      if( (String)columnSet.get( colName.toLowerCase()) != null
      		|| schema == JavaSchemaMap.getJavaSchemaMap(mDatabaseProductType).OBJECTSCHEMA
      			&& colName != "objectmap" )
        continue;   // existing columns are not altered

      if( addTail)
      {
        if( mDatabaseProductType != DatabaseTypes.DB2)
          buffer.append(",");
      }
      else
      {
        addTail = true;
      }

      if( addEach)
      {
        buffer.append("ADD");
        buffer.append(" ");
      }
      buffer.append(colName);
      buffer.append(" ");
      buffer.append( schema );
      buffer.append(" ");
      if( mDatabaseProductType != DatabaseTypes.DB2)
        buffer.append(" NULL ");
    }
    // addTail stays false when every column was skipped, which tells createSchema to run nothing.
    if( ! addTail)
      return null;  // NO  NEW FIELD EVER ADDED TO TABLE

    if( useParenthesis )
      buffer.append(")"); // SINCE ORACLE USING PARENTHESIS
    return buffer.toString();
  }

  /**
   * Get an EntityResultSet of all Entities of the specified type.
   */
  public EntityResultSet getEntityInputStreams(Class entityType,
                                               EntityDomain aDomain)
    throws EntityStoreException
  {
    // A null type is refused before any SQL is built.
    if (entityType == null)
    {
        throw new RuntimeException("Null entitytype is not supported");
    }
    String entityName = entityType.getName();

    if ( getLogger().isRoleActive( "debugRole"))
      getLogger().debug( "debugRole",LOG_CATEGORY, "getEntityInputStream for all entities with entity type " + entityName, null);

    // The filter names are given with null values; getWhereClause adds a condition only when
    // values exist, so this reads every row of the type's table.
    return getEntityResultSet( null, null, nameAttributeNames, nameAttributeTypes, null,
                                                                  entityName, null, aDomain, null);
  }

  /**
   * Given an entity Class and name string, return an EntityInputStream by the
   * specified name.
   */
  public EntityInputStream getEntityInputStreamByName(Class entityType,
                                                      String entityName,
                                                      EntityDomain aDomain)
    throws EntityStoreException
  {
    // Returns null when no entity of the type has that name.
    return getEntityInputStreamHelper( entityType.getName(), entityName, true, aDomain, null);
  }

  /**
   * Given an entity type and id string, return an EntityInputStream by the
   * specified id.
   */
  public EntityInputStream getEntityInputStreamByID(Class entityType,
                                                    String entityId,
                                                    EntityDomain aDomain)
    throws EntityStoreException
  {
    return getEntityInputStreamHelper( entityType.getName(), entityId, false, aDomain, null);
  }

  public EntityInputStream getEntityInputStreamByURI(String aUri, EntityDomain aDomain, boolean byName)
    throws EntityStoreException
  {
    // Type class name and key both come from the URI; byName decides whether the key is read as a
    // name or an id and which column is matched.
    return getEntityInputStreamHelper( UriFactory.getEntityTypeClassName( aUri),
        UriFactory.getEntityKey( aUri, byName), byName, aDomain, null);
  }

  /**
   * Given an entity type name and a name or id string, return an
   * EntityInputStream for the matching entity, or null if none exists.
   */
  protected EntityInputStream getEntityInputStreamHelper( String entityTypeName,
                                                          String id, boolean byName, EntityDomain aDomain,
                                                          JdbcConnection usingConnection )
    throws EntityStoreException
  {
    // myattr only labels the debug messages.
    String myattr = "id";
    if(byName)
    {
        myattr = "name";
    }

    // An empty string is a valid key; only null is refused.
    if( id == null)
    {
      // An EMPTY ID is not null !!!!!
        throw new
          IllegalArgumentException("A non-null name must be specified");
    }

    if( getLogger().isRoleActive("debugRole"))
      getLogger().debug("debugRole",LOG_CATEGORY,"getEntityInputStream for entity type " +
                          entityTypeName + " with "+ myattr + " " + id, null);

    // The static lists are shared by all calls and are only read here.
    List keyAttrs = DBEntityStore.idAttributeNames;
    List keyAttrTypes = DBEntityStore.idAttributeTypes;

    if(byName)
    {
        keyAttrs = DBEntityStore.nameAttributeNames;
        keyAttrTypes = DBEntityStore.nameAttributeTypes;
    }

    // One value, matched against the single key attribute chosen above.
    List keyAttrValues = new ArrayList(1);
    keyAttrValues.add( id);


    EntityResultSet rs = null;
    boolean BSifReturned = false;

    try
    {
      // usingConnection passes through unchanged, so a caller's connection is not released by
      // getEntityResultSet.
      rs = getEntityResultSet( null, null, keyAttrs, keyAttrTypes,
                                  keyAttrValues, entityTypeName, null, aDomain, usingConnection);

      // Only the first row is used; further matches are ignored.
      if(rs.next())
      {
        // The returned stream comes from this result set, so BSifReturned keeps the finally block
        // from closing it.
        EntityInputStream TSeis = ((DBEntityResultSet)rs).getSingleResultSetEntityInputStream();
        BSifReturned = true;
        return TSeis;
      }
    }
    catch( IOException ioe)
    {
      throw new EntityStoreException( getLogCategory(), ioe);
    }
    finally
    {
      // Closed only when no row was found or reading failed.
      if( !BSifReturned && rs != null)
        rs.close();
    }

    // Apparently searched for a non-existant entity.
    if( getLogger().isRoleActive("debugRole"))
      getLogger().debug("debugRole",LOG_CATEGORY,"Failed to find entity of type " +
                        entityTypeName + " with "+ myattr + " " + id, null);
    return null;
  }


  protected Class getDefaultTransactionNotifier()
  {
    // No notifier transport property gives RVTransactionNotifier; any value, even empty, gives
    // RVOverJMSTransactionNotifier.
    if( this.getProperties().getProperty( "notifier.ems.transport") == null)
      return RVTransactionNotifier.class;
    else
      return RVOverJMSTransactionNotifier.class;
  }

  public String getLogCategory()
  {
    return LOG_CATEGORY;
  }

  /**
   * Null before init and after destroy.
   */
  public ConnectionPool getConnectionPool()
  {
    return connectionPool;
  }

  /** Craft WHERE Clause from 3 filter lists
  */
  private String getWhereClause(List attrNames, List attrTypes, List attrValues, String ctxParent)
  {
    // Example: names [mName, mCount], types [String.class, int.class], values ["ab", "3"] give "
    // WHERE  mName='ab'  AND  mCount=3", each value passed through escapeSQLValue. A null values
    // list adds no condition; every value must be a String, even for int or long attributes. A
    // non-null ctxParent becomes the first condition, on the parent id column, inserted as given.
    boolean not_first_expr = false;
    StringBuffer where_clause = new StringBuffer();

    if( ctxParent != null)
    {
      where_clause.append(" ");
      where_clause.append( " WHERE ");
      where_clause.append(" ");
      where_clause.append(DatabaseUtils.ENTITY_PARENTID_COLUMN_NAME);
      where_clause.append("=");
      where_clause.append("'");
      where_clause.append( ctxParent);
      where_clause.append("'");
      not_first_expr = true;
    }

    JavaSchemaMap javaschemaMap = JavaSchemaMap.getJavaSchemaMap(mDatabaseProductType);
    if( attrNames != null)
      for( int pos = 0; pos < attrNames.size(); pos++)
      {
        String attrNm = (String)attrNames.get( pos);
        Class attrClass = (Class)attrTypes.get( pos);
        boolean usesString = false;

        // int and long values are written unquoted; every other type, String included, is quoted.
        if( attrClass == int.class || attrClass == long.class)
          usesString = false;
        else if( attrClass == String.class)
          usesString = true;
        else
          usesString = true;

        // With null values the loop only walks the names and writes nothing.
        if( attrValues != null)
        {
          if( not_first_expr)
          {
            where_clause.append(" ");
            where_clause.append(" AND ");
            where_clause.append(" ");
          }
          else
          {
            where_clause.append(" ");
            where_clause.append(" WHERE ");
            where_clause.append(" ");
            not_first_expr = true;
          }
          where_clause.append(attrNm);
          where_clause.append("=");
          // The cast means each value must already be a String, whatever the attribute's type.
          String value = (String)attrValues.get( pos);
          if( usesString)
            where_clause.append("'");
          // escape quotes in the value
          where_clause.append( javaschemaMap.escapeSQLValue( value));
          if( usesString)
            where_clause.append("'");
        }
      }
    return where_clause.toString();
  }

  String getListTableName()
  {
    // One list table per prefix and domain, shared by every entity type of the domain.
    return DatabaseUtils.getTableName( mDomainPrefix, mDomainName, "List");
  }

  String getMapTableName()
  {
    return DatabaseUtils.getTableName( mDomainPrefix, mDomainName, "Map");
  }

  // checks whether the lists table exists
  boolean doesListTableExist( JdbcConnection conn) throws SQLException
  {
    return isTableExists(conn, getListTableName(), null);
  }

  void createListTable( JdbcConnection conn) throws SQLException
  {
    // One row per list element, keyed by owner id, field name and position; an extra index on
    // (id,fieldName) is named after the table plus "idf". DB2 leaves the value column's
    // nullability unstated.
    String table = getListTableName();
    StringBuffer sqlBuf = new StringBuffer();
    sqlBuf.append( "CREATE TABLE ");
    sqlBuf.append(" ");
    sqlBuf.append( table);
    sqlBuf.append("(");
    sqlBuf.append( "id int NOT NULL");
    sqlBuf.append(",");
    sqlBuf.append( "fieldName VARCHAR(32) NOT NULL");
    sqlBuf.append(",");
    sqlBuf.append( "position NUMERIC NOT NULL");
    sqlBuf.append(",");

   // DB2 gets no NULL keyword, matching how getCreationSql treats nullable columns there.
   if( mDatabaseProductType == DatabaseTypes.DB2)
   {
      sqlBuf.append( "value " + JavaSchemaMap.getJavaSchemaMap(mDatabaseProductType).LONGSTRINGSCHEMA + " ");
   }
   else
   {
      sqlBuf.append( "value " + JavaSchemaMap.getJavaSchemaMap(mDatabaseProductType).LONGSTRINGSCHEMA + " NULL");
   }
    sqlBuf.append(",");
    sqlBuf.append("CONSTRAINT " + DatabaseUtils.getPKConstraintName(table, mDatabaseProductType)
                  + " PRIMARY KEY (id,fieldName,position)");
    sqlBuf.append(")");

    DatabaseUtils.createTable( conn, sqlBuf.toString(), getConnectionPool());

    sqlBuf = new StringBuffer( "create index ");
    sqlBuf.append( table + "idf");
    sqlBuf.append( " on ");
    sqlBuf.append( table);
    sqlBuf.append( " (id,fieldName)");
    // createIndex swallows its own failures, so a failed index does not fail createListTable.
    createIndex( conn, sqlBuf.toString());
  }

  String getListCleanupSQL( boolean lockRow)
  {
    // Prepared DELETE of every list row of one owner; the single ? takes the owner id, and the
    // MSSQL row-lock hint is added only when lockRow is true.
    StringBuffer sqlBuf = new StringBuffer("DELETE FROM");
    sqlBuf.append(" ");
    sqlBuf.append( getListTableName());
    sqlBuf.append( " ");
    if( lockRow && mDatabaseProductType == DatabaseTypes.MSSQL)
    {
      // lock row, don't lock table, in ms sql
      sqlBuf.append( " WITH (ROWLOCK) ");
    }
    sqlBuf.append( " WHERE ");
    sqlBuf.append( " ");
    sqlBuf.append( "id");
    sqlBuf.append(" ");
    sqlBuf.append( "=");
    sqlBuf.append(" ");
    sqlBuf.append( "?");
    return sqlBuf.toString();
  }

  //ordered by position so that we may reorder the list
  String getListQuerySQL( boolean lockRow)
  {
    // Reads fieldName, position and value for one owner; the single ? takes the owner id.
    StringBuffer sqlBuf = new StringBuffer( "SELECT");
    sqlBuf.append( " ");
    sqlBuf.append( "fieldName,position,value");
    sqlBuf.append( " ");
    sqlBuf.append( " FROM ");
    sqlBuf.append( " ");
    sqlBuf.append( getListTableName());
    sqlBuf.append( " ");
    if( lockRow && mDatabaseProductType == DatabaseTypes.MSSQL)
    {
      // lock row, don't lock table, in ms sql
      sqlBuf.append( " WITH (ROWLOCK) ");
    }
    sqlBuf.append( " WHERE ");
    sqlBuf.append( " ");
    sqlBuf.append( "id");
    sqlBuf.append(" ");
    sqlBuf.append( "=");
    sqlBuf.append(" ");
    sqlBuf.append( "?");
    sqlBuf.append( " ");
    // Ordering by position returns the elements in list order.
    sqlBuf.append( "ORDER BY position");

    return sqlBuf.toString();
  }

  String getListUpdateSQL( boolean lockRow)
  {
    // Prepared INSERT of one list element; the MSSQL row-lock hint sits after the table name when
    // lockRow is true.
    StringBuffer sqlBuf = new StringBuffer("INSERT INTO ");
    sqlBuf.append(" ");
    sqlBuf.append( getListTableName());
    if( lockRow && mDatabaseProductType == DatabaseTypes.MSSQL)
    {
      // lock row, don't lock table, in ms sql
      sqlBuf.append( " WITH (ROWLOCK) ");
    }
    // Placeholders are bound in this column order: id, fieldName, position, value.
    sqlBuf.append( "(");
    sqlBuf.append( "id, fieldName, position, value");
    sqlBuf.append(")");
    sqlBuf.append(" ");
    sqlBuf.append( "VALUES");
    sqlBuf.append("(");
    sqlBuf.append( "?");
    sqlBuf.append(",");
    sqlBuf.append( "?");
    sqlBuf.append(",");
    sqlBuf.append( "?");
    sqlBuf.append(",");
    sqlBuf.append( "?");
    sqlBuf.append(")");

    return sqlBuf.toString();
  }

  // checks whether the maps table exists
  boolean doesMapTableExist( JdbcConnection conn) throws SQLException
  {
    return isTableExists(conn, getMapTableName(), null);
  }

  void createMapTable( JdbcConnection conn) throws SQLException
  {
    // Unlike the list table, the map table has no primary key, so the database does not stop
    // duplicate keys; the index (id,fieldName,mapkey) is named after the constraint name plus
    // "_ind". Here an index failure reaches the caller, unlike with createIndex.
    String table = getMapTableName();
    StringBuffer sqlBuf = new StringBuffer();
    sqlBuf.append( "CREATE TABLE ");
    sqlBuf.append( " ");
    sqlBuf.append( table);
    sqlBuf.append( "(");
    sqlBuf.append( "id int NOT NULL");
    sqlBuf.append( ",");
    sqlBuf.append( "fieldName VARCHAR(32) NOT NULL");
    sqlBuf.append( ",");
    // DB2 stores mapkey as VARCHAR(200) and states no nullability; other products use the long
    // string schema with NULL for both columns.
    if( mDatabaseProductType == DatabaseTypes.DB2)
    {
      sqlBuf.append( "mapkey VARCHAR(200) ");
      sqlBuf.append( ",");
      sqlBuf.append( "value " + JavaSchemaMap.getJavaSchemaMap(mDatabaseProductType).LONGSTRINGSCHEMA + " ");
    }
    else
    {
      sqlBuf.append( "mapkey " + JavaSchemaMap.getJavaSchemaMap(mDatabaseProductType).LONGSTRINGSCHEMA + " NULL");
      sqlBuf.append( ",");
      sqlBuf.append( "value " + JavaSchemaMap.getJavaSchemaMap(mDatabaseProductType).LONGSTRINGSCHEMA + " NULL");
    }
    sqlBuf.append( ")");

    DatabaseUtils.createTable( conn, sqlBuf.toString(), getConnectionPool());

    // The index is created on its own statement, closed in the finally block even when creation
    // fails.
    Statement createStatement = null;
    try
    {
      createStatement = conn.createStatement();
      String idxSql = "CREATE INDEX " + DatabaseUtils.getPKConstraintName(table, mDatabaseProductType)
                    + "_ind ON " + table + " (id,fieldName,mapkey)";

      // Oracle is detected here from the connection's vendor string, not from
      // mDatabaseProductType.
      if( conn.getVendor().indexOf( "oracle") != -1) idxSql = idxSql + " NOLOGGING";

      createStatement.executeUpdate( idxSql);
    }
    finally
    {
      if( createStatement != null) createStatement.close();
    }
  }

  String getMapUpdateSQL( boolean lockRow)
  {
    // Placeholders are bound in this order: id, fieldName, mapkey, value.
    StringBuffer buf = new StringBuffer( "INSERT INTO ");
    buf.append( " ");
    buf.append( getMapTableName());
    if( lockRow && mDatabaseProductType == DatabaseTypes.MSSQL)
    {
      // lock row, don't lock table, in ms sql
      buf.append( " WITH (ROWLOCK) ");
    }
    buf.append( "(");
    buf.append( "id, fieldName, mapkey, value");
    buf.append( ")");
    buf.append( " ");
    buf.append( "VALUES");
    buf.append( "(");
    buf.append( "?");
    buf.append( ",");
    buf.append( "?");
    buf.append( ",");
    buf.append( "?");
    buf.append( ",");
    buf.append( "?");
    buf.append( ")");
    return buf.toString();
  }


  String getMapCleanupSQL( boolean lockRow)
  {
    // Prepared DELETE of every map row of one owner; the single ? takes the owner id.
    StringBuffer sqlBuf = new StringBuffer("DELETE FROM");
    sqlBuf.append(" ");
    sqlBuf.append( getMapTableName());
    sqlBuf.append( " ");
    if( lockRow && mDatabaseProductType == DatabaseTypes.MSSQL)
    {
      // lock row, don't lock table, in ms sql
      sqlBuf.append( " WITH (ROWLOCK) ");
    }
    sqlBuf.append( " WHERE ");
    sqlBuf.append( " ");
    sqlBuf.append( "id");
    sqlBuf.append( " ");
    sqlBuf.append( "=");
    sqlBuf.append( " ");
    sqlBuf.append( "?");
    return sqlBuf.toString();
  }

  String getMapQuerySQL( boolean lockRow)
  {
    // There is no ORDER BY, so entry order is up to the database.
    StringBuffer sqlBuf = new StringBuffer( "SELECT");
    sqlBuf.append( " ");
    sqlBuf.append( "fieldName,mapkey,value");
    sqlBuf.append( " ");
    sqlBuf.append( " FROM ");
    sqlBuf.append( " ");
    sqlBuf.append( getMapTableName());
    sqlBuf.append( " ");
    if( lockRow && mDatabaseProductType == DatabaseTypes.MSSQL)
    {
      // lock row, don't lock table, in ms sql
      sqlBuf.append( " WITH (ROWLOCK) ");
    }
    sqlBuf.append( " WHERE ");
    sqlBuf.append( " ");
    sqlBuf.append( "id");
    sqlBuf.append( " ");
    sqlBuf.append( "=");
    sqlBuf.append( " ");
    sqlBuf.append( "?");
    return sqlBuf.toString();
  }

  public boolean isTableExists(JdbcConnection conn, String tabName)
    throws SQLException, ServerNotAvailableException
  {
        // Probes with a filter on the entity id column equal to '-1', so the table must also have
        // that column to count as existing; a positive result is cached.
        return isTableExists(conn, tabName, " where " + DatabaseUtils.ENTITYID_COLUMN_NAME + "='-1'");
  }

  public boolean isTableExists(JdbcConnection conn, String tabName, String whereStr)
    throws SQLException, ServerNotAvailableException
  {
    // Always uses the shared cache.
    return isTableExistsInternal(connectionPool, conn, tabName, whereStr, true);
  }

  /**
   * Decides existence by whether a count(1) query on the table runs: success means present and any
   * SQLException means absent. Static and synchronized on the class, so all instances take turns
   * here. With cached true, a cache hit skips the database and a success is stored; with cached
   * false it always queries and never stores. Example: tabName "T" with whereStr "" runs "select
   * count(1) from T WHERE 1 = 2".
   */
  private static synchronized boolean isTableExistsInternal( ConnectionPool connectionPool, JdbcConnection conn,
    String tabName, String whereStr, boolean cached) throws ServerNotAvailableException
  {
    // Only presence is cached; a missing table is queried again every time.
    if( cached && tableExistsCache.containsKey( tabName))
      return true;

    ResultSet rs = null;
    Statement sCursor = null;
    boolean retCode = false;

    StringBuffer buffer = new StringBuffer();

    try
    {
      buffer.append( "select count(1) from ");
      buffer.append( tabName);

      // A null or empty where string becomes a dummy clause that matches no rows
      if( whereStr == null || "".equals( whereStr))
      {
        // WHERE 1 = 2 keeps the probe from scanning rows while still needing the table to exist.
        whereStr = "WHERE 1 = 2";
      }

      if( whereStr != null)
      {
        buffer.append(" ");
        buffer.append( whereStr);
      }

      String query = buffer.toString();
      sCursor = conn.createStatement();
      if ( Logger.getLogger().isRoleActive( "debugRole"))
        Logger.getLogger().debug( "debugRole",LOG_CATEGORY,"DBEntityStore.isTableExists - allocated cursor " + sCursor + " for connection " + conn + " for sql " + query, null);
      rs = sCursor.executeQuery( query);
      if ( Logger.getLogger().isRoleActive( "debugRole"))
        Logger.getLogger().debug( "debugRole", LOG_CATEGORY, "DBEntityStore.isTableExists - allocated resultset " + rs + " for cursor " + sCursor, null);
      // Reaching this line means the query ran, which is all that is checked; the count value is
      // never read.
      retCode = true;
      if( cached)
        tableExistsCache.put( tabName, null);
    }
    catch (SQLException sex)
    {
      // swallow Exception if its just NO Table case
      Logger.getLogger().debug( "debugRole", LOG_CATEGORY, Logger.getExceptionStackTrace( sex), null);

      // conn.test() separates a missing table from a dead connection; only when the server is
      // unavailable is the pool told to mark it down.
      try
      {
        conn.test();
      }
      catch (ServerNotAvailableException e)
      {
        if( connectionPool != null)
          connectionPool.markServerDownIfRequired( sex, conn);
      }
    }
    finally
    {
      DatabaseUtils.releaseDBResources( new Object[] { rs, sCursor }, false, conn, connectionPool);
    }
    return retCode;
  }

  /**
   * A null where string becomes WHERE 1 = 2 inside isTableExistsInternal, so no column is named.
   */
  public boolean isTableExistsUnfiltered(String tabName, DBEntityStore dbStore)
    throws ServerNotAvailableException
  {
        return isTableExistsWithStore(tabName, dbStore, null);
  }
  /**
   * Same id-column probe as isTableExists(conn, tabName), with a connection borrowed for the call.
   */
  public boolean isTableExists(String tabName, DBEntityStore  dbStore)
     throws ServerNotAvailableException
  {
        return isTableExistsWithStore(tabName, dbStore, " where " + DatabaseUtils.ENTITYID_COLUMN_NAME + "='-1'");
  }
  /**
   * Checks the cache first without a connection, then borrows one from dbStore, checks with
   * caching and gives the connection back; an SQLException gives false.
   */
  private synchronized boolean isTableExistsWithStore(String tabName, DBEntityStore  dbStore, String whereStr)
     throws ServerNotAvailableException
  {
    if (tableExistsCache.containsKey(tabName))
      return true;

    JdbcConnection conn = null;
    boolean ret = false;
    try
    {
      conn = DatabaseUtils.getConnection( dbStore);
      if ( getLogger().isRoleActive( "debugRole"))
        getLogger().debug( "debugRole", getLogCategory(), "DBEntityStore.isTableExistsPrivate - retrieved connection " + conn, null);

      // Returning here still runs the finally block, which gives the connection back.
      return  isTableExists(conn, tabName, whereStr);
    }
    catch(SQLException se)
    {
    }
    finally
    {
      DatabaseUtils.releaseDBResources(null, true, conn, getConnectionPool());
    }
    return ret;
   }


  /**
   * Drops the table and commits, then removes it from the shared cache so later checks query
   * again. A failure is only reported to the pool, and the cache entry stays.
   */
  public void dropTable(String tabName, DBEntityStore dbStore)
  {
    Statement sCursor = null;
    JdbcConnection conn = null;
    try
    {
      conn = DatabaseUtils.getConnection( dbStore);
      if ( getLogger().isRoleActive( "debugRole"))
        getLogger().debug( "debugRole", getLogCategory(), "DBEntityStore.dropTable - retrieved connection " + conn, null);

      StringBuffer buffer = new StringBuffer("DROP TABLE ");
      buffer.append(tabName);

      String query = buffer.toString();
      sCursor = conn.createStatement();
      if ( Logger.getLogger().isRoleActive( "debugRole"))
        Logger.getLogger().debug( "debugRole",LOG_CATEGORY,"DBEntityStore.isTableExists - allocated cursor " + sCursor + " for connection " + conn + " for sql " + query, null);

      sCursor.executeUpdate( query);

      if( Logger.getLogger().isRoleActive("debugRole"))
      {
        Logger.getLogger().debug("debugRole", LOG_CATEGORY, query, null);
      }

      // The cache is changed only after the drop has committed.
      conn.commit();
      // Locks the shared map itself, since dropTable is not synchronized.
      synchronized (tableExistsCache)
      {
        if (tableExistsCache.containsKey(tabName))
        {
          tableExistsCache.remove(tabName);
        }
      }
    }
    catch (SQLException ex)
    {
      // The failure is not passed to the caller; uninstall relies on that to go on dropping.
      connectionPool.markServerDownIfRequired( ex, conn);
    }
    finally
    {
      DatabaseUtils.releaseDBResources( new Object[] { sCursor }, true, conn, connectionPool);
    }
  }

  // Create Index for Specified Field
  public void createIndex(JdbcConnection conn, String sql)
    throws SQLException
  {
    // Runs a CREATE INDEX statement. Errors from the statement, including the end of the rename
    // retries, are caught, passed to the pool's server check and logged, so callers do not see
    // them despite the throws clause.
    if( Logger.getLogger().isRoleActive("debugRole"))
      Logger.getLogger().debug("debugRole",LOG_CATEGORY,"[CREATE INDEX SQL}:" + sql, null);

    Statement sCursor = null;

    try
    {
      sCursor = conn.createStatement();
      if ( Logger.getLogger().isRoleActive( "debugRole"))
        Logger.getLogger().debug( "debugRole", LOG_CATEGORY, "DBEntityStore.createIndex - allocated cursor " + sCursor + " for connection " + conn + " for sql " + sql, null);


      // on error -601 retry with the next sequence character at position 26 of the statement
      boolean indexCreated = false;
      // Example: the first retry writes '1' at index 26, then '2' … '9', 'A' … 'Z'; the next
      // failure after 'Z' ends the retries.
      char seqNum = '0';
      while (!indexCreated)
      {
        try
        {
          sCursor.executeUpdate(sql);
          indexCreated = true;
        }
        catch (SQLException e)
        {
          boolean smallIndex = (-601 == e.getErrorCode());
          if (smallIndex)
          {
            seqNum = nextIndexCharacter(seqNum, e);
            // Replaces exactly one character, at index 26, and keeps the rest of the statement
            // unchanged.
            sql = sql.substring(0,26) + seqNum + sql.substring(27);
          }
          else
          {
            throw e;
          }
        }
      }
    }
    catch( Throwable th)
    {
      connectionPool.markServerDownIfRequired( th, conn);
      Logger.getLogger().debug("errorRole", LOG_CATEGORY, "[CREATE INDEX SQL}:" + sql + ": " + Logger.getExceptionStackTrace( th), null);
    }
    finally
    {
        DatabaseUtils.releaseDBResources( new Object[] { sCursor }, false, conn, connectionPool);
    }
  }

  /**
   * Steps '0' to '8' by one, turns '9' into 'A', steps 'A' to 'Y' by one, and at 'Z' throws the
   * SQLException that triggered the retry, capping createIndex at 35 renamed attempts.
   */
  private char nextIndexCharacter(char curr, SQLException oldSQLException)
    throws SQLException
  {
    //process the index with sequence number from 0-9, then A-Z
    char seqNum;
    if (curr == '9')
    {
      seqNum = 'A';
    }
    else if (curr == 'Z')
    // exceeded limit, throw original exception
      throw oldSQLException;
    else
    {
      seqNum = (char)(curr + 1);
    }
    return seqNum;
  }

  /**
   * Builds the drop statement through DatabaseUtils.getDropIndexString from the table name and the
   * given index text; failures are logged and reported to the pool but not rethrown.
   */
  public void dropIndex(JdbcConnection conn, String tableName, String sql)
    throws Exception
  {
    sql = DatabaseUtils.getDropIndexString( tableName, sql);

    if( Logger.getLogger().isRoleActive("debugRole"))
      Logger.getLogger().debug("debugRole",LOG_CATEGORY,"[DROP INDEX SQL}:" + sql, null);

    Statement sCursor = null;
    try
    {
      sCursor = conn.createStatement();
      if ( Logger.getLogger().isRoleActive( "debugRole"))
        Logger.getLogger().debug( "debugRole", LOG_CATEGORY, "DBEntityStore.dropIndex - allocated cursor " + sCursor + " for connection " + conn + " for sql " + sql, null);

      sCursor.executeUpdate( sql);
    }
    catch( Throwable ex)
    {
      Logger.getLogger().debug("errorRole", LOG_CATEGORY, "[DROP INDEX SQL}:" + sql + ": " + Logger.getExceptionStackTrace( ex), null);
      connectionPool.markServerDownIfRequired( ex, conn);
    }
    finally
    {
      DatabaseUtils.releaseDBResources(new Object[] { sCursor }, false, conn, connectionPool);
    }
  }

  /**
   * Oracle, PostgreSQL and DB2 drop a database sequence; other databases drop the sequence table
   * instead. Failures are logged and not passed on.
   */
  public void dropSequence()
  {
    // Oracle and PostgreSQL drop the sequence by its bare name and commit.
    if (mDatabaseProductType == DatabaseTypes.ORACLE || mDatabaseProductType == DatabaseTypes.POSTGRES)
    {

      JdbcConnection conn = null;
      Statement sCursor = null;
      String sql = null;
      try
      {
        conn = DatabaseUtils.getConnection( this);
        if ( getLogger().isRoleActive( "debugRole"))
          getLogger().debug( "debugRole", getLogCategory(), "DBEntityStore.dropSequence - retrieved connection " + conn, null);

        sql = "DROP SEQUENCE " + mSequenceName;
        sCursor = conn.createStatement();
        if ( Logger.getLogger().isRoleActive( "debugRole"))
          Logger.getLogger().debug( "debugRole",LOG_CATEGORY,"DBEntityStore.dropSequence - allocating cursor " + sCursor + " for connection " + conn + " for sql " + sql, null);

        sCursor.executeUpdate( sql);

        if( Logger.getLogger().isRoleActive("debugRole"))
          Logger.getLogger().debug("debugRole", LOG_CATEGORY, " DROP Sequence : " + sql, null);

        conn.commit();
      }
      catch( SQLException ex)
      {
        connectionPool.markServerDownIfRequired( ex, conn);
        Logger.getLogger().debug("errorRole", LOG_CATEGORY, "[DROP SEQUENCE SQL}:" + sql + ": " + Logger.getExceptionStackTrace( ex), null);
      }
      finally
      {
        DatabaseUtils.releaseDBResources( new Object[] { sCursor }, true, conn, connectionPool);
      }
    }
    else if( mDatabaseProductType == DatabaseTypes.DB2)
    {
      JdbcConnection conn = null;
      Statement sCursor = null;
      String sql = null;
      try
      {
        conn = DatabaseUtils.getConnection( this);
        if ( getLogger().isRoleActive( "debugRole"))
          getLogger().debug( "debugRole", getLogCategory(), "DBEntityStore.dropSequence - retrieved connection " + conn, null);

        // When a current schema is returned, the name is qualified with it, matching the schema
        // filter createSequence uses on DB2.
        String sch = DatabaseUtils.getDB2CurrentSchema(conn);
        if (sch != null)
        {
          sql = "DROP SEQUENCE " + sch +"." + mSequenceName;
        }
        else
        {
          sql = "DROP SEQUENCE " + mSequenceName;
        }
        sCursor = conn.createStatement();
        if ( Logger.getLogger().isRoleActive( "debugRole"))
          Logger.getLogger().debug( "debugRole",LOG_CATEGORY,"DBEntityStore.dropSequence - allocating cursor " + sCursor + " for connection " + conn + " for sql " + sql, null);

        sCursor.executeUpdate( sql);

        if( Logger.getLogger().isRoleActive("debugRole"))
          Logger.getLogger().debug("debugRole", LOG_CATEGORY, " DROP Sequence : " + sql, null);

        conn.commit();
      }
      catch( SQLException ex)
      {
        connectionPool.markServerDownIfRequired( ex, conn);
        Logger.getLogger().debug("errorRole", LOG_CATEGORY, "[DROP SEQUENCE SQL}:" + sql + ": " + Logger.getExceptionStackTrace( ex), null);
      }
      finally
      {
        DatabaseUtils.releaseDBResources( new Object[] { sCursor }, true, conn, connectionPool);
      }
    }
    else
    {
      // Other products drop the identity table that createSequence made, after the id-column
      // existence check.
      if ( isTableExists(mSequenceName, this))
          dropTable(mSequenceName,this);
    }
  }

  /**
   * Does nothing when the sequence or sequence table already exists. Oracle, PostgreSQL and DB2 sequences
   * start at 1; other databases get a table with an identity column.
   */
  public void createSequence(JdbcConnection conn)
    throws SQLException
  {
    // Oracle: looks for a sequence named exactly mSequenceName and returns at once if one exists;
    // otherwise creates it starting at 1.
    if (mDatabaseProductType == DatabaseTypes.ORACLE)
    {
      Statement sCursor = null;
      String sql = null;
      ResultSet rs = null;
      try
      {
        // The name is compared in its stored upper-case form.
        sql = "SELECT SEQUENCE_NAME FROM SEQ WHERE SEQUENCE_NAME = '" + mSequenceName + "' ";
        sCursor = conn.createStatement();
        if ( Logger.getLogger().isRoleActive( "debugRole"))
          Logger.getLogger().debug( "debugRole",LOG_CATEGORY,"DBEntityStore.createSequence - allocating cursor " + sCursor + " for connection " + conn + " for sql " + sql, null);

        rs = sCursor.executeQuery(sql);
        if ( Logger.getLogger().isRoleActive( "debugRole"))
          Logger.getLogger().debug( "debugRole", LOG_CATEGORY, "DBEntityStore.createSequence - allocated resultset " + rs + " for cursor " + sCursor, null);

        if ( rs.next())
          return;
        // The lookup's result set is released before the same statement runs the CREATE.
        ResultSet reclaimResources = rs;
        rs = null;
        DatabaseUtils.releaseDBResources( new Object[] { reclaimResources }, false, conn, connectionPool);

        sql = "CREATE SEQUENCE " + mSequenceName + " START WITH 1" ;
        sCursor.executeUpdate( sql);

        if( Logger.getLogger().isRoleActive("debugRole"))
          Logger.getLogger().debug("debugRole", LOG_CATEGORY, " CREATE Sequence : " + sql, null);

      }
      catch( SQLException ex)
      {
        connectionPool.markServerDownIfRequired( ex, conn);
        Logger.getLogger().debug("errorRole", LOG_CATEGORY, "[CREATE SEQUENCE SQL}:" + sql + ": " + Logger.getExceptionStackTrace( ex), null);
        throw ex;
      }
      finally
      {
        DatabaseUtils.releaseDBResources( new Object[] { rs, sCursor }, false, conn, connectionPool);
      }
    }
    else if( mDatabaseProductType == DatabaseTypes.DB2)
    {
      Statement sCursor = null;
      String sql = null;
      ResultSet rs = null;
      try
      {
        String sch = DatabaseUtils.getDB2CurrentSchema(conn);
        if (sch != null)
        {
          // With a known schema the catalog lookup matches both name and schema; otherwise it
          // matches the name in any schema.
          sql = "SELECT SEQNAME from SYSCAT.SEQUENCES WHERE SEQNAME='" + mSequenceName + "' AND SEQSCHEMA='"+ sch + "'";
        }
        else
        {
          sql = "SELECT SEQNAME from SYSCAT.SEQUENCES WHERE SEQNAME='" + mSequenceName + "' ";
        }

        sCursor = conn.createStatement();
        if ( Logger.getLogger().isRoleActive( "debugRole"))
          Logger.getLogger().debug( "debugRole",LOG_CATEGORY,"DBEntityStore.createSequence - allocating cursor " + sCursor + " for connection " + conn + " for sql " + sql, null);

        rs = sCursor.executeQuery(sql);
        if ( Logger.getLogger().isRoleActive( "debugRole"))
          Logger.getLogger().debug( "debugRole", LOG_CATEGORY, "DBEntityStore.createSequence - allocated resultset " + rs + " for cursor " + sCursor, null);

        if ( rs.next()) return;
        ResultSet reclaimResources = rs;
        rs = null;
        DatabaseUtils.releaseDBResources( new Object[] { reclaimResources }, false, conn, connectionPool);

        sql = "CREATE SEQUENCE " + mSequenceName + " START WITH 1" ;
        sCursor.executeUpdate( sql);

        if( Logger.getLogger().isRoleActive("debugRole"))
          Logger.getLogger().debug("debugRole", LOG_CATEGORY, " CREATE Sequence : " + sql, null);

      }
      catch( SQLException ex)
      {
        connectionPool.markServerDownIfRequired( ex, conn);
        Logger.getLogger().debug("errorRole", LOG_CATEGORY, "[CREATE SEQUENCE SQL}:" + sql + ": " + Logger.getExceptionStackTrace( ex), null);
        throw ex;
      }
      finally
      {
        DatabaseUtils.releaseDBResources( new Object[] { rs, sCursor }, false, conn, connectionPool);
      }
    }
    else if( mDatabaseProductType == DatabaseTypes.POSTGRES)
    {
      Statement sCursor = conn.createStatement();
      try
      {
        // IF NOT EXISTS makes a repeat call harmless without a lookup first.
        sCursor.executeUpdate( "CREATE SEQUENCE IF NOT EXISTS " + mSequenceName + " START WITH 1");
      }
      finally
      {
        DatabaseUtils.releaseDBResources( new Object[] { sCursor }, false, conn, connectionPool);
      }
    }
    else
    {
      // Sybase or MSSQL: identity table
      StringBuffer buffer = new StringBuffer();
      buffer.append("CREATE TABLE ");
      buffer.append(" ");
      buffer.append( mSequenceName);
      buffer.append("(");
      buffer.append( "LOCALID INT IDENTITY");
      buffer.append(",");
      buffer.append( "temp INT");
      buffer.append(")");

      // A null where string gives the WHERE 1 = 2 probe; the identity table is created only when
      // missing.
      if( ! isTableExists(conn, mSequenceName, null))
        DatabaseUtils.createTable( conn, buffer.toString(), getConnectionPool());
    }
  }

  public int getIdentityBefore( JdbcConnection conn)
    throws SQLException
  {
    int myDbRet = 0;

    if( mDatabaseProductType == DatabaseTypes.ORACLE || mDatabaseProductType == DatabaseTypes.POSTGRES)
    {
      // Oracle and PostgreSQL have no identity columns, use the sequence
      ResultSet rs = null;
      Statement sCursor = null;
      // Example with mSequenceName "S1": PostgreSQL runs "select nextval('s1')" and Oracle runs
      // "select S1.nextval FROM dual".
      String sql = mDatabaseProductType == DatabaseTypes.POSTGRES ? "select nextval('" + mSequenceName.toLowerCase() + "')"
                                             : "select " + mSequenceName + ".nextval FROM dual";
      try
      {
        sCursor = conn.createStatement();
        if ( Logger.getLogger().isRoleActive( "debugRole"))
          Logger.getLogger().debug( "debugRole", "DBEntityStore", "DBEntityStore.getIdentityBefore - allocated cursor " + sCursor + " for connection " + conn + " for sql " + sql, null);

        rs = sCursor.executeQuery( sql);
        if ( Logger.getLogger().isRoleActive( "debugRole"))
          Logger.getLogger().debug( "debugRole", "DBEntityStore", "DBEntityStore.getIdentityBefore - allocated resultset " + rs + " for cursor " + sCursor, null);

        if ( rs != null && rs.next())
          myDbRet =  rs.getInt( 1);
        else
          throw new IllegalArgumentException(mSequenceName + " could not be incremented.");
      }
      finally
      {
        DatabaseUtils.releaseDBResources(new Object[] { rs, sCursor }, false, conn, getConnectionPool());
      }
    }
    else if( mDatabaseProductType == DatabaseTypes.DB2)
    {
      ResultSet rs = null;
      Statement sCursor = null;
      // DB2's form is a VALUES statement, which still returns one row with one column.
      String sql = "values nextval for " + mSequenceName;
      try
      {
        sCursor = conn.createStatement();
        if ( Logger.getLogger().isRoleActive( "debugRole"))
          Logger.getLogger().debug( "debugRole", "DBEntityStore", "DBEntityStore.getIdentityBefore - allocated cursor " + sCursor + " for connection " + conn + " for sql " + sql, null);

        rs = sCursor.executeQuery( sql);
        if ( Logger.getLogger().isRoleActive( "debugRole"))
          Logger.getLogger().debug( "debugRole", "DBEntityStore", "DBEntityStore.getIdentityBefore - allocated resultset " + rs + " for cursor " + sCursor, null);

        if ( rs != null && rs.next())
          myDbRet =  rs.getInt( 1);
        else
          throw new IllegalArgumentException(mSequenceName + " could not be incremented.");
      }
      finally
      {
        DatabaseUtils.releaseDBResources( new Object[] { rs, sCursor }, false, conn, getConnectionPool());
      }
    }
    else
    {
      // Sybase, MSSql
      ResultSet rs = null;
      Statement sCursor = null;
      // Inserting into temp makes the identity column produce the next value.
      String sql = "insert into " + mSequenceName +
                    " (temp) VALUES (0)";

      try
      {
        sCursor = conn.createStatement();
        if ( Logger.getLogger().isRoleActive( "debugRole"))
          Logger.getLogger().debug( "debugRole", "DBEntityStore", "DBEntityStore.getIdentityBefore - allocated cursor " + sCursor + " for connection " + conn + " for sql " + sql, null);

        sCursor.executeUpdate( sql);
        // Read on the same statement and connection as the insert, so @@identity refers to that
        // insert.
        rs = sCursor.executeQuery( "select @@identity");
        if ( Logger.getLogger().isRoleActive( "debugRole"))
          Logger.getLogger().debug( "debugRole", "DBEntityStore", "DBEntityStore.getIdentityBefore - allocated resultset " + rs + " for cursor " + sCursor, null);

        if ( rs != null && rs.next())
          myDbRet =  rs.getInt( 1);
        else
          throw new IllegalArgumentException(mSequenceName + " could not be incremented.");
      }
      finally
      {
        DatabaseUtils.releaseDBResources(new Object[] { rs, sCursor }, false, conn, getConnectionPool());
      }
    }
    return myDbRet;
  }

  public int getMaxStringLength()
  {
    // One less than the product's MAXLONGSTRINGLENGTH.
    return JavaSchemaMap.getJavaSchemaMap(mDatabaseProductType).MAXLONGSTRINGLENGTH - 1;
  }

  /**
   * Reads LastCommitNumber from the first row of the domain info table; 0 when the table is
   * missing, has no row, holds NULL there (getInt returns 0 for SQL NULL), or the query fails.
   */
  public int getLastCommitNumber()
  {
    Statement stmt = null;
    ResultSet rset = null;
    JdbcConnection conn = null;
    try
    {
      conn = DatabaseUtils.getConnection( this);
      if ( Logger.getLogger().isRoleActive( "debugRole"))
        Logger.getLogger().debug( "debugRole", "DBEntityStore", "DBEntityStore.getLastCommitNumber - retrieved connection " + conn, null);

      String schemaTableName = getProperties().getProperty("DomainImplementation");
      String table_name =  DatabaseUtils.getTableName( mDomainPrefix, mDomainName, schemaTableName);
      // The cache is bypassed, so a table just dropped by uninstall reads as 0.
      if (!isTableExistsInternal(getConnectionPool(), conn, table_name, "", false))
        return 0;

      String sql = "select LastCommitNumber from " + table_name;
      if( mDatabaseProductType == DatabaseTypes.MSSQL)
      {
        // lock row, don't lock table, in ms sql
        sql = sql + " WITH (ROWLOCK) ";
      }

      stmt = conn.createStatement();
      if ( Logger.getLogger().isRoleActive( "debugRole"))
        Logger.getLogger().debug( "debugRole", "DBEntityStore", "DBEntityStore.getLastCommitNumber - allocated cursor " + stmt + " for connection " + conn + " for sql " + sql, null);

      int lastCommitNumber = 0;
      rset = stmt.executeQuery( sql);
      if ( Logger.getLogger().isRoleActive( "debugRole"))
        Logger.getLogger().debug( "debugRole", "DBEntityStore", "getLastCommitNumber - allocated resultset " + rset + " for cursor " + stmt, null);

      // Returning inside try still runs the finally block, which gives the connection back.
      if ( rset.next())
        lastCommitNumber = rset.getInt( "LastCommitNumber");
      return lastCommitNumber;
    }
    catch( SQLException se)
    {
      getConnectionPool().markServerDownIfRequired( se, conn);
    }
    finally
    {
      DatabaseUtils.releaseDBResources( new Object[] { rset, stmt }, true, conn, getConnectionPool());
    }
    return 0;
  }

 
  /**
   * Builds a property set holding driver, url, user, password and table prefix under the current
   * keys; a null argument makes Properties.setProperty throw NullPointerException.
   */
  public static Properties generateProperties(String dbDriver,
      String dbDsn,
      String dbUser,
      String dbPwd,
      String tablePrefix)
  {
    Properties props = new Properties();
    props.setProperty( DB_DRIVER, dbDriver);
    props.setProperty( DB_DSN, dbDsn);
    props.setProperty( DB_USER, dbUser);
    props.setProperty( DB_PWD, dbPwd);
    props.setProperty( TABLENAME_DOMAIN_PREFIX, tablePrefix);
    return props;
  }

  /**
   * Returns a copy of props with this store's own settings filled in wherever the caller left a
   * key unset, and a checked table prefix. Needs an initialized pool, since it reads pool sizes
   * and intervals and borrows a connection. A password not starting with "#!" is encrypted before
   * it is returned.
   */
  public Properties completeProperties(Properties props)
  {
    // Create a copy, modify and return the copy
    props = DomainConfigImpl.copyProperties( props);

    setDefaultProperty( props, "EntityStoreImplementation", DBEntityStore.class.getName());
    setDefaultProperty( props, "DomainImplementation", AppDomain.class.getName());
    setDefaultProperty( props, DB_DRIVER, this.driverClassName);
    setDefaultProperty( props, DB_DSN, this.url);
    setDefaultProperty( props, DB_USER, this.username);
    setDefaultProperty( props, DB_PWD, this.password);
    setDefaultProperty( props, DB_MIN_CONS, Integer.toString( this.connectionPool.getMinSize()));
    setDefaultProperty( props, DB_MAX_CONS, Integer.toString( this.connectionPool.getMaxSize()));
    setDefaultProperty( props, DB_EXPIRY_INTERVAL, Long.toString( this.connectionPool.getExpiryInterval()));
    setDefaultProperty( props, DB_RECONNECT_INTERVAL, Long.toString( this.connectionPool.getServerReconnectInterval()));
    setDefaultProperty( props, DB_PING_INTERVAL, Long.toString( this.connectionPool.getServerPingInterval()));
    setDefaultProperty( props, DB_WAIT_TIMEOUT_INTERVAL, Long.toString( this.waitTimeoutInterval));
    setDefaultProperty( props, DB_POOL_LOG_TIME_INTERVAL, Long.toString( this.poolLogTimeInterval));

    // The password checked here is the caller's value when one was given, otherwise this store's
    // own.
    String pwd = props.getProperty( DB_PWD);
    if ((null != pwd) && (pwd.startsWith("#!") == false))
    {
      try
      {
        props.put( DB_PWD, ObfuscationEngine.encrypt( pwd.toCharArray()));
      }
      catch (AXSecurityException axse)
      {
        // keep the clear text password in the properties
      }
    }


    // Grab a connection and check to see if the name we are using exists or needs to be changed
    JdbcConnection conn = null;
    try
    {
      conn = DatabaseUtils.getConnection( this);

      // Example: a prefix "PA" whose EntityHome table already exists for this domain name counts
      // as used, so a new prefix is generated.
      String currentPrefix = props.getProperty( TABLENAME_DOMAIN_PREFIX);
      // If no prefix is defined or it is already in use, try and find one
      if ((null == currentPrefix) || (uniquePrefix( currentPrefix, props.getProperty( "DomainImplementation"),
                                                    conn) == false))
        props.setProperty( TABLENAME_DOMAIN_PREFIX,
                           generateTablePrefix( props.getProperty( "DomainImplementation"), conn));
    }
    catch (SQLException se)
    {
      // On SQL failure the prefix is left as it was and the copy is still returned.
      this.handleConnectionFailure( se, conn);
    }
    finally
    {
      if (null != conn)
      {
        DatabaseUtils.releaseDBResources( null, true, conn, this.connectionPool);
      }
    }

    return( props);
  }

  /*
   * Find a two character table prefix that is not yet used in the database
   */
  protected String generateTablePrefix( String domainImplementation, JdbcConnection conn)
  {
    // Tries PA … PZ, skipping PO and PI, then P2 … P9, then the same with Q, R and onward; the
    // loop stops once the first letter reaches 'Z', so Y9 is the last one tried and "AZ" is
    // returned unchecked when all are taken. Example: with PA and PB in use, PC is returned.
    char firstLetter = 'P';
    char secondLetter = 'A';
    char digit = '2';
    String prefix = "P";

    while (prefix.charAt(0) < 'Z')
    {
      for (secondLetter = 'A'; secondLetter <= 'Z'; secondLetter++)
      {
        // skip O and I due to similarity with zero and one
        if (('O' == secondLetter) || ('I' == secondLetter))
          continue;
        if (uniquePrefix( prefix + secondLetter, domainImplementation, conn))
          break;
      }
      // A loop that ran out without a break leaves secondLetter one past 'Z', which is how the
      // miss is told apart from a found prefix.
      if (secondLetter <= 'Z')
        // Found it!!
        return( prefix + secondLetter);
      else {

        for (digit = '2'; digit <= '9'; digit++)
        {
          if (uniquePrefix( prefix + digit, domainImplementation, conn))
            break;
        }
        // Likewise, digit ends one past '9' when no digit prefix was free.
        if (digit <= '9')
          // Found it!!
          return( prefix + digit);
        else {
          // no luck, so add a new letter to the prefix
          firstLetter = (char)(firstLetter + 1);
          StringBuffer newPrefixBuffer = new StringBuffer();
          newPrefixBuffer.append( firstLetter);
          prefix = newPrefixBuffer.toString();
        }
      }
    }
    // Fallback reached only after every prefix from P through Y was taken.
    return( "AZ");
  }

  /*
   * Checks whether the prefix is usable and not yet used by an EntityHome table
   */
  protected boolean uniquePrefix( String prefix, String domainImplementation, JdbcConnection conn)
  {
    // A prefix is free when no EntityHome table exists under it for this domain, checked without
    // the cache; null and "Ad", in any case, are refused outright.
    if ((null == prefix) || ("Ad".equalsIgnoreCase( prefix)))
      return( false);
    else
    {
      // Only the EntityHome table is probed; other tables under the prefix are not checked.
      String entityHomeTableName = DatabaseUtils.getTableName( prefix, mDomainName, EntityHome.class);
      return( (isTableExistsInternal( connectionPool, conn, entityHomeTableName, "", false) == false));
    }
  }

  /*
   * Utility method
   *  - When adding defaults to a properties list, don't overwrite
   *    any properties there were already explicitly set
   */
  private void setDefaultProperty( Properties props, String prop, String def) {

    // A key already set, even to an empty string, keeps its value.
    if (null == props.getProperty( prop))
      props.setProperty( prop, def);
  }

  /**
   * Returns an iterator over the URIs of every entity of the type, selecting the parent column and
   * the key column (mName for KeyByName types, mID otherwise). On success the borrowed connection
   * stays open and passes to UriQueryEntityIterator; it is released here only for a missing table
   * or a failure.
   */
  public EntityIterator getEntityURIs( Class type, EntityDomain domain)
  {
    StringBuffer getAttributesSql = null;

    boolean finished = false;
    JdbcConnection conn = null;
    try
    {
      conn = DatabaseUtils.getConnection( this);
      String table_name = DatabaseUtils.getTableName( mDomainPrefix, mDomainName, type);
      // A null where string gives the WHERE 1 = 2 probe; a missing table yields an empty iterator
      // and the finally block releases the connection.
      if( ! isTableExists( conn, table_name, null))
              return new AbstractEntityIterator(Collections.EMPTY_LIST.iterator());

      getAttributesSql = new StringBuffer();
      getAttributesSql.append("SELECT");
      getAttributesSql.append(" ");
      getAttributesSql.append("mEntityStoreParent");
      getAttributesSql.append(",");

      // The key column read follows the same rule that getPrimaryKeyClause uses for the table's
      // primary key.
      if (KeyByName.class.isAssignableFrom( type))
          getAttributesSql.append( "mName");
      else
          getAttributesSql.append( "mID");
      getAttributesSql.append( " ");

      getAttributesSql.append( " FROM ");
      getAttributesSql.append( " ");
      getAttributesSql.append( table_name);

      if( mDatabaseProductType == DatabaseTypes.MSSQL)
      {
        // lock row, don't lock table, in ms sql
        getAttributesSql.append(" WITH (ROWLOCK) ");
      }

      if( getLogger().isRoleActive("debugRole"))
        getLogger().debug("debugRole", getLogCategory(), "Query in getEntityAttributes with sql " + getAttributesSql.toString(), null);

      // The iterator receives the open connection and runs the query itself.
      EntityIterator iter = new UriQueryEntityIterator( this, domain, type, conn, getAttributesSql.toString());

      finished = true;
      return iter;
    }
    catch( SQLException se)
    {
      handleConnectionFailure( se, conn);
      if( getAttributesSql != null)
        getLogger().debug("errorRole", getLogCategory(), "Getting attributes with SQL: " + getAttributesSql, null);
      EntityStoreException ese = new EntityStoreException( getAttributesSql + ": " + se.toString());
      ese.setCause( se);
      throw ese;
    }
    finally
    {
      if( ! finished)
      {
        DatabaseUtils.releaseDBResources(null, true, conn, getConnectionPool());
      }
    }
  }

  /**
   * Counts the rows in the type's table; a missing table gives 0. Any Throwable is reported to the
   * pool and wrapped with the SQL text, and the connection is always given back.
   */
  public int getSize(Class type, EntityDomain domain)
  {
    StringBuffer getAttributesSql = null;

    ResultSet rs = null;
    Statement sCursor = null;
    JdbcConnection conn = null;
    try
    {
      conn = DatabaseUtils.getConnection( this);

      String table_name = DatabaseUtils.getTableName( mDomainPrefix, mDomainName, type);

      getAttributesSql = new StringBuffer("SELECT count(1) FROM ");
      getAttributesSql.append( table_name);

      // The SQL text is built before this check so that error messages can include it.
      if( ! isTableExists( conn, table_name, null))
              return 0;

      sCursor = conn.createStatement();
      rs = sCursor.executeQuery( getAttributesSql.toString());
      // count(1) always returns one row, so this branch is a guard that does not normally trigger.
      if( ! rs.next())
        return 0;

      int rowCount = rs.getInt( 1);
      if( getLogger().isRoleActive("debugRole"))
          getLogger().debug("debugRole", getLogCategory(), "Returned size " + rowCount + " for type " + type.getName(), null);
      return rowCount;
    }
    catch( Throwable se)
    {
      handleConnectionFailure( se, conn);
      getLogger().debug("errorRole", getLogCategory(), "Getting attributes with SQL: " + getAttributesSql, null);
      EntityStoreException ese = new EntityStoreException( getAttributesSql + ": " + se.toString());
      ese.setCause( se);
      throw ese;
    }
    finally
    {
        DatabaseUtils.releaseDBResources(new Object[] { rs, sCursor }, true, conn, getConnectionPool());
    }
  }
}
