/*
 * Base object factory that keeps the store, mutable domain and transaction notification passed in
 * at construction for subclasses. The log category is taken from the store. clear and destroy do
 * nothing, and rename is unsupported unless a subclass overrides it.
 */
package com.tibco.pof.entitystore;

import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.notification.RenameNotification;
import com.tibco.pof.notification.TransactionNotification;

public abstract class AbstractObjectFactory
	implements ObjectFactory
{
    protected EntityStore mEntityStore;
    protected MutableDomain mEntityDomain;
    protected TransactionNotification mTxnNotification;
    
    
    protected AbstractObjectFactory(
	    EntityStore entityStore,
	    TransactionNotification txnNotification,
	    MutableDomain entityDomain)
    {
	mEntityStore = entityStore;
	mEntityDomain = entityDomain;
	mTxnNotification = txnNotification;
    }
    
    @Override
    public TransactionNotification getTransactionNotification() {
	return mTxnNotification;
    }

    @Override
    public String getLogCategory() {
	// Goes through getEntityStore rather than the field, so a subclass that overrides
	// getEntityStore also changes the category.
	return getEntityStore().getLogCategory();
    }

    @Override
    public void clear() {
	/* nothing */
    }
    
    @Override
    public EntityStore getEntityStore() {
	return mEntityStore;
    }
    
    @Override
    public void destroy() {
	/* nothing */
    }
    
    @Override
    public void rename(RenameNotification renameNotification)
            throws EntityStoreException
    {
        // Throws an unchecked exception even though EntityStoreException is declared, so callers
        // must not rely on catching the checked type.
        throw new UnsupportedOperationException();
    }
}
