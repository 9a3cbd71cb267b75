/*
 * Declares the handler for one entity store resource type, tied to an entity store and identified
 * by a scheme. handles tests whether an object belongs to it. The on methods take a changed
 * identifier, and create, update, delete and rename take notification objects and may fail with
 * EntityStoreException.
 */
package com.tibco.pof.entitystore;

import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.notification.CreateNotification;
import com.tibco.pof.notification.DeleteNotification;
import com.tibco.pof.notification.RenameNotification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.UpdateNotification;

/**
 * Handles creation, deletion, renaming and retrieving of entities for the related Entity Store Resource Type.
 *
 */

public interface ObjectFactory {

    public EntityStore getEntityStore();
    
    public TransactionNotification getTransactionNotification();
    
    public String getLogCategory();

    public String getScheme();
    
    public boolean handles(Object object);

    public void onCreate(String changed, Object entity);

    public void onUpdate(String changed, Object entity);

    public void onDelete(String changed, Object entity);

    /**
     * Rename passes the new name as a string, where the other on methods pass an object.
     */
    public void onRename(String changed, String newName);

    public void create(CreateNotification createNotification) throws EntityStoreException;

    public void update(UpdateNotification updateNotification) throws EntityStoreException;

    public void delete(DeleteNotification deleteNotification) throws EntityStoreException;

    public void rename(RenameNotification renameNotification) throws EntityStoreException;

    public void clear();

    public void destroy();
}
