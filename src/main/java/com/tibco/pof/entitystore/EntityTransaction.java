package com.tibco.pof.entitystore;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.notification.TransactionNotification;

import java.io.InputStream;

/**
 * Provides means to update and delete entities in the entity store.
 * 
 */
public interface EntityTransaction extends TransactionNotification{

    public static final String LOG_CATEGORY = "EntityTransaction";
    
    /**
     * Returns the store this transaction commits to.
     */
    public EntityStore getEntityStore();

    /**
     * Store an entity instance. 
     */
    public void store(Entity entity);

    /**
     * Delete an entity instance. 
     */
    public void remove(Entity entity);

    /**
     * returns the transaction id
     */
    public String getTid();

    /**
     * Validate all stored entities against the entity store.
     */
    public void validate() throws EntityStoreException, EntityLockedException,
            EntityInvalidSyntaxException;

    /**
     * Validate and commit all stored entities to the entity store.
     */
    public int commit() throws EntityStoreException, EntityLockedException,
            EntityInvalidSyntaxException;

    /**
     * Validate and commit all stored entities to the entity store and specify if
     * notifications for the transaction are disabled or not.
     */
    public int commit(boolean disableNotification) throws EntityStoreException,
            EntityLockedException, EntityInvalidSyntaxException;

    /**
     * Validate and apply all stored entities to the transaction store.
     */
    public int apply() throws EntityStoreException, EntityLockedException,
            EntityInvalidSyntaxException;

    /**
     * Rollback the transaction.
     */
    public void rollback();
    
    /**
     * Store specified inputstream of a RepositoryData object.
     * 
     * @param id - uri id of entity
     * @param inputStream - input stream of RepositoryData object
     */
    public void storeInputStream(String id, InputStream inputStream, long mTimeStamp);

    /**
     * Remove specified inputstream of a RepositoryData object.
     * 
     * @param id - uri id of entity
     */
    public void removeInputStream(String id);

    /**
     * Returns whether this transaction is empty
     */
    public boolean isEmpty();

    /**
     * Returns whether acquiring and releasing locks is disabled for this transaction
     */
    public boolean getDisableLocking();

    /**
     * Enable/disable acquiring and releasing locks for this transaction
     */
    public void setDisableLocking(boolean disableLocking);

    /**
     * Get notification setting
     */
    public boolean getDisableNotification();

    /**
     * Enable/diable notification for this transaction
     */
    public void setDisableNotification(boolean disableNotification);

    /**
     * Clear all store/delete transactions of any associated entity data
     */
    public void destroy();

    /**
     * Clear lock used by an entity.
     */
    public void breakLock(Lockable context) throws EntityStoreException;

    /**
     * The id is the entity's uri id, as for storeInputStream.
     */
    public boolean isMarkedForStorage(String id);

    public boolean isMarkedForDeletion(String id);

    public String getSessionID();
}
