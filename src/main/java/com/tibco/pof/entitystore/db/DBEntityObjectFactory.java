package com.tibco.pof.entitystore.db;

import com.tibco.pof.entity.AbstractEntity;
import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityHome;
import com.tibco.pof.entity.EntityLock;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.AbstractEntityObjectFactory;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.db.util.Column;
import com.tibco.pof.entitystore.db.util.Columns;
import com.tibco.pof.entitystore.db.util.DatabaseTypes;
import com.tibco.pof.entitystore.db.util.DatabaseUtils;
import com.tibco.pof.entitystore.db.util.JavaSchemaMap;
import com.tibco.pof.notification.CreateEntityNotification;
import com.tibco.pof.notification.CreateNotification;
import com.tibco.pof.notification.DeleteEntityNotification;
import com.tibco.pof.notification.DeleteNotification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.UpdateEntityNotification;
import com.tibco.pof.notification.UpdateNotification;
import com.tibco.runtime.pool.jdbc.JdbcConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Database-specific implementation for the EntityObjectFactory. This Factory
 * provides the primitives for Create/Update/Delete of an Entity to/from a database.
 */
public class DBEntityObjectFactory extends AbstractEntityObjectFactory {

	// Reference to the EntityStore object
	DBEntityStore mDBStore;

	// Retrieve the current Transaction object, this is used for getting
	// PreparedStatement objects.
	DBEntityTransaction mDBTransaction;

	Map mValidatedSchemas = new HashMap();

	@Override
	public String getLogCategory() {
		return "DBEntityStore";
	}

	public DBEntityObjectFactory(DBEntityStore dbStore, TransactionNotification tNotification, MutableDomain domain) {
		super(dbStore, tNotification, domain);
		mDBStore = dbStore;
		mDBTransaction = (DBEntityTransaction) tNotification;
	}
	
	/**
	 * Each entity class is checked once per factory; the null value only marks the class as seen.
	 * The class is recorded before createSchema runs, so if createSchema fails, later calls skip
	 * it and it is not retried. The method is synchronized so two threads cannot both create the
	 * schema for one class.
	 */
	private synchronized void ensureSchema(Entity entity) throws SQLException {
		if (this.mValidatedSchemas.containsKey(entity.getClass()))
			return;
		
		this.mValidatedSchemas.put(entity.getClass(), null);
		this.mDBStore.createSchema(mDBTransaction.getConnection(), entity);
	}

	/**
	 * Create a row in the DB for a specified entity.
	 */
	@Override
	public void create(CreateNotification cNotification) throws EntityStoreException {
		// Only CreateEntityNotifications are accepted
		if (!(cNotification instanceof CreateEntityNotification)) {
			throw new IllegalArgumentException(
					"notification must implement CreateEntityNotification");
		}
		PreparedStatement newPreparedStmt = null;
		String strSql = null;
		try {
			Entity entity = ((CreateEntityNotification) cNotification).getEntity();
			
			// make sure meta data is up to date
			ensureSchema(entity);

			// get the columns for this entity
			Columns entityColumns = DatabaseUtils.getColumns(entity, true,
					mDBStore.mDatabaseProductType, true);

			// convert the "columns" into a DB specific sql statement
			String tableName = DatabaseUtils.getTableName(mDBStore.mDomainPrefix, mDBStore.mDomainName, entity);
			strSql = DatabaseUtils.getInsertPrepareStatement(tableName, entityColumns,
					mDBStore.mDatabaseProductType, entity.getClass().getName());

			if (mEntityStore.getLogger().isRoleActive("debugRole")) {
				mEntityStore
						.getLogger()
						.debug(
								"debugRole",
								mDBStore.getLogCategory(),
								"CREATED: ("+strSql+"): " + entity.getName(), null);
			}

			newPreparedStmt = mDBTransaction.getConnection().prepareStatement(strSql);

			if (mEntityStore.getLogger().isRoleActive("debugRole")) {
				mEntityStore
						.getLogger()
						.debug(
								"debugRole",
								mEntityStore.getLogCategory(),
								"DBEntityObjectFactory.create() - allocated cursor "
										+ newPreparedStmt + " for connection "
										+ mDBTransaction.getConnection(), null);
			}


			// get an output stream to the DB passing it the pre-prepard statment
			DBEntityOutputStream os = new DBEntityOutputStream(newPreparedStmt,
					mDBStore, entity, entityColumns,
					mDBTransaction);

			// bind the extra columns of the new row (local identity and class names)
			int extraColsStartPos = entityColumns.entityDBColumns + 1;
			// This must run before writeEntity() so the new local ID is set on the entity before
			// its data is written. A result of 0 means no ID was assigned, and the entity is left
			// unchanged.
			int local_id = bindExtraColumns(entity, mDBTransaction.getConnection(), newPreparedStmt, extraColsStartPos, mDBStore.mDatabaseProductType, mDBStore);
			if(local_id != 0 ) {
				((InternalEntity)entity).setLocalID(local_id);
			}

			// write the actual entity to the DB.
			os.writeEntity();


			// save the objects map
			saveObjectMap(os.mRawObjects, entityColumns, newPreparedStmt);

            newPreparedStmt.executeUpdate();
		} catch (SQLException e) {
			if (strSql != null) {
				mEntityStore.getLogger().debug("errorRole",	mDBStore.getLogCategory(), "ERROR CREATING row :"+ strSql, null);
			}

            // SQL failures go to the pool first, so a dead server connection can be marked before
            // the error is rethrown.
            mDBStore.getConnectionPool().markServerDownIfRequired(e, mDBTransaction.getConnection());
			throw new EntityStoreException(mEntityStore.getLogCategory(), e);
		} catch (IOException e) {
			throw new EntityStoreException(mEntityStore.getLogCategory(),e);
		} catch (ClassNotFoundException e) {
			throw new EntityStoreException(mEntityStore.getLogCategory(), e);
		} finally {
			// The statement is released even when preparing or executing it failed.
			DatabaseUtils.releaseDBResources(new Object[]{newPreparedStmt}, false, mDBTransaction.getConnection(), this.mDBStore.getConnectionPool());
		}
	}

	/**
	 * Update the row in the DB for a specified entity.
	 */
	@Override
	public void update(UpdateNotification uNotification) throws EntityStoreException {

		if (!(uNotification instanceof UpdateEntityNotification)) {
			throw new IllegalArgumentException(
					"notification must implement UpdateEntityNotification");
		}
		PreparedStatement statement = null;
		StringBuffer sql = null;
		try {
			Entity entity = ((UpdateEntityNotification) uNotification).getEntity();

			// make sure meta data is up to date
			ensureSchema(entity);
			
			String tableName = DatabaseUtils.getTableName(mDBStore.mDomainPrefix, mDBStore.mDomainName, entity);

			// Get the columns of the entity
			Columns entityColumns = DatabaseUtils.getColumns(entity, true,
					mDBStore.mDatabaseProductType, false);


            // If toString() fails while logging, the URI is logged instead, so the update still
            // goes ahead.
            try{
                if (mEntityStore.getLogger().isRoleActive("debugRole")) {
                    mEntityStore.getLogger().debug("debugRole", "DBEntityStore"," (UPDATE ENTITY)" + entity.toString(), null);
                }
            } catch( Throwable t){
                mEntityStore.getLogger().debug("debugRole", "DBEntityStore"," (UPDATE ENTITY) " + entity.getURI(), null);
            }

			// get the pre-prepared statment
			sql = new StringBuffer(
					DatabaseUtils.getUpdatePreparedStatement(tableName, entityColumns,
							this.mDBStore.mDatabaseProductType, entity
									.getClass().getName()));
			// The WHERE clause comes from the entity itself, so the same statement text targets
			// only that entity's row.
			sql.append(DatabaseUtils.getWhereClause(entity));
			statement = this.mDBTransaction.getConnection()
					.prepareStatement(sql.toString());

			if (mEntityStore.getLogger().isRoleActive("debugRole")) {
				mEntityStore
						.getLogger()
						.debug(
								"debugRole",
								mEntityStore.getLogCategory(),
								"DBEntityObjectFactory.update() - allocated cursor "
										+ statement + " for connection "
										+ mDBTransaction.getConnection(), null);
			}

			DBEntityOutputStream os = new DBEntityOutputStream(statement,
					this.mDBStore, entity, entityColumns, this.mDBTransaction);
			os.writeEntity();
			// bind the extra columns (class names)
			int extraColsStartPos = entityColumns.entityDBColumns + 1;
			// A null connection means no new local ID is fetched on update; only the class-name
			// columns are bound, after the entity columns that writeEntity() filled.
			bindExtraColumns(entity, null, statement, extraColsStartPos, this.mDBStore.mDatabaseProductType, this.mDBStore); 
	
			// save the objects map
			saveObjectMap(os.mRawObjects, entityColumns, statement);

			statement.executeUpdate();
		} catch (ClassNotFoundException e) {
			if (sql != null) {
				mEntityStore.getLogger().debug("errorRole",
						this.mDBStore.getLogCategory(),
						"ERROR UPDATING row :" + sql, null);
			}
			throw new EntityStoreException(mEntityStore.getLogCategory(), e);
		} catch (IOException e) {
			if (sql != null) {
				mEntityStore.getLogger().debug("errorRole",
						this.mDBStore.getLogCategory(),
						"ERROR UPDATING row :" + sql, null);
			}
			throw new EntityStoreException(mEntityStore.getLogCategory(), e);
		} catch (SQLException e) {
			if (sql != null) {
				mEntityStore.getLogger().debug("errorRole",
						this.mDBStore.getLogCategory(),
						"ERROR UPDATING row :" + sql, null);
			}

            mDBStore.getConnectionPool().markServerDownIfRequired(e, mDBTransaction.getConnection());
			throw new EntityStoreException(mEntityStore.getLogCategory(), e);
		} finally {
			DatabaseUtils
					.releaseDBResources(new Object[] { statement }, false,
							this.mDBTransaction.getConnection(),
							this.mDBStore.getConnectionPool());
		}

	}
    
    /**
     * Returns true or false depending on whether the java bean is keyed by name or not,
     * as reported by its EntityHome in the domain.
     */
    private boolean isKeyedByName(String className){
        EntityHome entityHome;
        entityHome = (EntityHome)mEntityDomain.getChildByName( EntityHome.class, className);
        // A class with no EntityHome in the domain is treated as not keyed by name.
        return (entityHome!=null?entityHome.isKeyByName():false);
    }

    /**
     * A concrete entity type used only so broken child rows can be read without instantiating
     * their real class.
     */
    public static class NonInstantiableEntity extends AbstractEntity {
    	@Override
    	public Class getEntityType() {
    		return NonInstantiableEntity.class;
    	}
    }
    
    /**
     * Child URIs that could not be resolved to loaded children are read back from the database as
     * NonInstantiableEntity, so their rows and descendants can still be deleted without
     * instantiating their real class.
     */
    private void deleteBrokenChildren(ChildFactory pf) {
    	List brokenChildEntityURIs = pf.getBrokenChildURIs();

    	if (brokenChildEntityURIs == null)
    		return;

    	for (Iterator child_uris = brokenChildEntityURIs.iterator(); child_uris.hasNext();) {
    		String child_uri = (String) child_uris.next();

    		if (this.mEntityDomain.isMarkedForDeletion(child_uri))
    			continue;

            String className = UriFactory.getEntityTypeClassName(child_uri);
            boolean keyed_by_name = isKeyedByName(className);
            String key = UriFactory.getEntityKey(child_uri, keyed_by_name);

            EntityInputStream eis = this.mDBStore.getEntityInputStreamHelper(className, key, keyed_by_name, mEntityDomain, mDBTransaction.getConnection());
            
            // A null stream means no row was found for this child, so there is nothing to delete
            // for it.
            if (eis == null) {
            	continue;
            }

            try {
                // read the entity from the stream as a NonInstantiableEntity and cascade the delete into it
                deleteRecursively(eis.getEntity(NonInstantiableEntity.class.getName()), className);
            }
            catch(IOException e) { }
            catch(ClassNotFoundException e) { }
            finally {
               // The input stream is destroyed whether or not the cascade succeeds.
               eis.destroy();
            }
    	}
    }
    
    private void deleteChildren(ChildFactory pf) {
    	//load children and cascade delete into them
    	for (Iterator child_classes = pf.getChildrenClasses(); child_classes.hasNext();) {
    	    Class childC = (Class)child_classes.next();
    	    List children = pf.getChildren(childC);
    	    for (Iterator i = children.iterator(); i.hasNext();) {
    	        Entity e = (Entity)i.next();
    	        if (this.mEntityDomain.isMarkedForDeletion(e.getURI()))
    	            continue;
    	        deleteRecursively(e, e.getEntityType().getName());
    	    }
    	}
    }
    
    /**
     * Children are deleted before the parent row: broken references first, then loaded children.
     * Entities already marked for deletion are skipped so they are not deleted twice.
     */
    private void deleteRecursively(Entity e, String entityType_RAW) throws EntityStoreException {
	    //handle children
	    if (e instanceof ChildFactory) {
	        deleteBrokenChildren((ChildFactory)e);
	        deleteChildren((ChildFactory)e);
	    }
	    
	    //then delete the row
        deleteRow(e, entityType_RAW);
    }
    
    /**
     * Deletes one row and then removes its list and map references by local ID. For MS SQL
     * (product type 2) a row-lock hint is added before the WHERE clause.
     */
    private void deleteRow(Entity e, String entityType_RAW) throws EntityStoreException {
	    // singular delete of this row
		Statement statement = null;
		StringBuffer sql = null;

		try {
			// Retrieve the String representation of the DeletePreparedStatement
	        sql = new StringBuffer(DatabaseUtils.getDeletePreparedStatement(this.mDBStore.mDomainPrefix, this.mDBStore.mDomainName, entityType_RAW));
			//MS SQL - force row lock
			if (this.mDBStore.mDatabaseProductType == DatabaseTypes.MSSQL)
			    sql.append(" WITH (ROWLOCK) ");
			sql.append(DatabaseUtils.getWhereClause(e));
	
	        //execute the statement
	        statement = this.mDBTransaction.getConnection().createStatement();
	
	        if (mEntityStore.getLogger().isRoleActive("debugRole")) {
	            mEntityStore
	                    .getLogger()
	                    .debug(
	                            "debugRole",
	                            getLogCategory(),
	                            "DBEntityObjectFactory.delete - allocated cursor "
	                                    + statement + " from connection "
	                                    + this.mDBTransaction.getConnection()
	                                    + " for sql " + sql, null);
	        }
	        
	
	        // Delete the row in the Database for the specified entity
	        int rows = statement.executeUpdate(sql.toString());
	
	        // Check if the deleted row has an Entity lock
	        if ((e instanceof EntityLock)) {
	            // If the lock was valid, delete should succeed and affect just one
	            // row
	            // else if it wasn't valid the number of rows affected should be 0
	            // and the delete should fail.
	            // In this case we need to throw an EntityLockedException
	            if (rows != 1) {
	                getEntityStore().getLogger()
	                        .trace("POF-12055", null,
	                                new Object[] { ((InternalEntity) e).toStringInstance() });
	                throw new EntityLockedException(e);
	            }
	        }
	        
	        //cleanup any references in the list and map tables
	        mDBTransaction.getListCleanupStmt().setInt(1, ((InternalEntity)e).getLocalID());
	        mDBTransaction.getListCleanupStmt().executeUpdate();
	        
	        mDBTransaction.getMapCleanupStmt().setInt(1, ((InternalEntity)e).getLocalID());
	        mDBTransaction.getMapCleanupStmt().executeUpdate();
	    }
	    catch (SQLException exception) {
	        if (sql != null) {
	            mEntityStore.getLogger().debug("errorRole", this.mDBStore.getLogCategory(), "DELETED Query: (" + sql + ")", null);
	        }

            mDBStore.getConnectionPool().markServerDownIfRequired(exception, mDBTransaction.getConnection());
	        throw new EntityStoreException(mEntityStore.getLogCategory(), exception);
	    }
		finally {
			DatabaseUtils.releaseDBResources(new Object[] { statement }, false, this.mDBTransaction.getConnection(), this.mDBStore.getConnectionPool());
		}
    }

	/**
	 * Delete the row from the DB for a specified entity.
	 */
	@Override
	public void delete(DeleteNotification dNotification) throws EntityStoreException {

		if (!(dNotification instanceof DeleteEntityNotification)) {
			throw new IllegalArgumentException(
					"notification must implement DeleteEntityNotification");
		}
		
		try {
			Entity e = ((DeleteEntityNotification) dNotification).getEntity();

            deleteRecursively(e, e.getEntityType().getName());
        } catch (ClassNotFoundException e1) {
            throw new EntityStoreException(mEntityStore.getLogCategory(), e1);
        } catch (IOException e1) {
            throw new EntityStoreException(mEntityStore.getLogCategory(), e1);
        }
	}

	/**
	 * Binds the columns that follow the entity's own columns, starting at startPos, and returns
	 * the local ID seen or assigned. A new local ID is only fetched when the entity has none (0)
	 * and a connection is given, so create() passes a connection and update() passes null.
	 * Example: with 5 entity columns, startPos is 6; if an ID is fetched it takes 6 and the class
	 * name moves to 7.
	 */
	private int bindExtraColumns(Entity e, JdbcConnection conn, PreparedStatement statement, int startPos, int databaseProdType, DBEntityStore dbStore) throws SQLException {
	    // start position is offset from plain version
	    List extraColumns = JavaSchemaMap
	    .getJavaSchemaMap(mDBStore.mDatabaseProductType).getExtraColumns();

	    // the local identity of a new entity is fetched before the insert when a connection is given;
	    // then the Entity class-name and the entity type class-name are bound if the schema has those columns
	    int localID = ((InternalEntity) e).getLocalID(); 
	    
	    // A non-positive identity from the store binds nothing, so later extra columns keep their
	    // positions and the entity keeps local ID 0.
	    if(localID == 0 && conn != null) {
	    	localID = dbStore.getIdentityBefore(conn);
	    	if(localID > 0) { 
	    		statement.setInt(startPos++, localID);
	    	}
	    }
	    
	    // The class-name columns are matched by their position in the extra-column list (index 1
	    // and 2), so reordering that list changes which values get bound.
	    if (((Column)extraColumns.get(1)).mName.equalsIgnoreCase(DatabaseUtils.filterUnderScore(DatabaseUtils.ENTITY_CLASS_COLUMN_NAME)))
	        statement.setString(startPos++, e.getClass().getName());
	    
	    // startPos is not advanced here because this is the last extra column bound by this
	    // method.
	    if (((Column)extraColumns.get(2)).mName.equalsIgnoreCase(DatabaseUtils.filterUnderScore("EntityTypeClassName")))
	        statement.setString(startPos, e.getEntityType().getName());
	    
	    return localID;
	}

	/**
	 * Serializes the raw object map with Java serialization and binds it to the last parameter, at
	 * index entityDBColumns + extraDBColumns. Example: with 5 entity columns and 3 extra columns,
	 * it binds parameter 8. Product type 1 binds a byte array and all others bind a stream of the
	 * same length.
	 */
	private void saveObjectMap(HashMap objectMap, Columns columns,
			PreparedStatement ps) throws IOException, SQLException {
			// write the object map to the database
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			// The stream is flushed before toByteArray() so buffered object data is included in
			// the bytes that get bound.
			ObjectOutputStream oos = new ObjectOutputStream(boas);
			oos.writeObject(objectMap);
			oos.flush();

			// convert the object to a byte array
			byte[] objBytes = boas.toByteArray();

			// clean up
			oos.close();
			boas.close();

			// convert the byte array to an input stream
			ByteArrayInputStream bais = new ByteArrayInputStream(objBytes);

			// write the input stream
			if (mDBStore.mDatabaseProductType == DatabaseTypes.ORACLE) {
				ps.setBytes(columns.entityDBColumns + columns.extraDBColumns, objBytes);
			} else {
				ps.setBinaryStream(columns.entityDBColumns + columns.extraDBColumns, bais,objBytes.length);
			}
	}
}
