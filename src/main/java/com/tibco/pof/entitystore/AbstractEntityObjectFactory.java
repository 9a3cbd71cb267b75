/*
 * Turns entity create, update and delete callbacks into notifications queued on the transaction,
 * for objects that are entities or entity notifications. onCreate and onUpdate check the object
 * type and URI, run validateEntity, and then call storeHelper. storeHelper first updates the
 * catalog flags on the entity type's EntityHome, then queues a create notification, or a possible
 * rename followed by an update notification. onDelete refuses domains and queues a delete through
 * removeHelper. The store, domain and transaction notification are inherited from
 * AbstractObjectFactory.
 */
package com.tibco.pof.entitystore;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityHome;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entitystore.db.DBEntityStore;
import com.tibco.pof.notification.EntityNotification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.impl.CreateEntityNotificationImpl;
import com.tibco.pof.notification.impl.DeleteEntityNotificationImpl;
import com.tibco.pof.notification.impl.MaybeRenameNotification;
import com.tibco.pof.notification.impl.RenameNotificationImpl;
import com.tibco.pof.notification.impl.UpdateEntityNotificationImpl;

public abstract class AbstractEntityObjectFactory
        extends AbstractObjectFactory
        implements ObjectFactory
{
    protected AbstractEntityObjectFactory(EntityStore entityStore, TransactionNotification transNot, MutableDomain entityDomain)
    {
        super(entityStore, transNot, entityDomain);
    }

    /**
     * Get the scheme that this factory implements.
     */
    public String getScheme()
    {
        return "pof:";
    }

    /**
     * Both entities and entity notifications are claimed. Every other object is left to other
     * factories.
     */
    public boolean handles(Object object)
    {
        if (object instanceof Entity)
        {
            return true;
        }
        if (object instanceof EntityNotification)
        {
            return true;
        }
        return false;
    }

    /**
     * Notify a create of an object
     */
    public void onCreate(String uri, Object obj)
    {
        if ((obj instanceof Entity) == false)
        {
            throw new IllegalArgumentException("object must implement the Entity interface");
        }
        Entity entity = (Entity)obj;
        // The URI given must match the entity's own URI exactly. A mismatch is rejected before
        // anything is queued.
        if (uri.equals(entity.getURI()) == false)
        {
            throw new IllegalArgumentException("uri not correctly specified for an entity object. Unequal URIs " + uri + " and " + entity.getURI());
        }
        // validateEntity either returns true or throws, so storeHelper runs only for entities that
        // passed every check.
        if (validateEntity(entity))
        {
            storeHelper(entity);
        }
    }

    /**
     * Notify an update of an object
     */
    public void onUpdate(String uri, Object obj)
    {
        if ((obj instanceof Entity) == false)
        {
            throw new IllegalArgumentException("object must implement the Entity interface");
        }
        Entity entity = (Entity)obj;
        if (uri.equals(entity.getURI()) == false)
        {
            throw new IllegalArgumentException("uri not correctly specified for an entity object. Unequal URIs " + uri + " and " + entity.getURI());
        }
        // Same path as onCreate. storeHelper chooses between create and update from
        // entity.isNew(), not from which callback was called.
        if (validateEntity(entity))
        {
            storeHelper(entity);
        }
    }

    /**
     * Notify removal of an object
     */
    public void onDelete(String uri, Object obj)
    {
        if ((obj instanceof Entity) == false)
        {
            throw new IllegalArgumentException("object must implement the Entity interface");
        }
        Entity bean = (Entity)obj;
        if (bean == null)
        {
            throw new IllegalArgumentException("Must specify an entity to remove");
        }
        // Domains cannot be removed through a transaction. Only ordinary entities reach
        // removeHelper.
        if (bean instanceof EntityDomain)
        {
            throw new IllegalArgumentException("You cannot remove the EntityDomain " + ((InternalEntity)bean).toStringInstance() + ". Please uninstall the entitystore instead.");
        }
        removeHelper(bean);
    }

    public void onRename(String oldUri, String newUri)
    {
        // Explicit renames are always refused. Renames are instead detected in storeHelper by
        // comparing the entity with its cached copy.
        throw new UnsupportedOperationException("Cannot explicitly rename entity URIs");
    }

    /**
     * Checks that the entity may be stored in this transaction; throws otherwise.
     *
     * @return true if the entity can be stored
     */
    protected boolean validateEntity(Entity aBean)
    {
        // Every entity in one transaction must belong to this factory's domain. An entity from any
        // other domain is rejected.
        if (aBean.getDomain().equals(mEntityDomain) == false)
        {
            throw new IllegalArgumentException("Cannot add entity " + ((InternalEntity)aBean).toStringInstance() + " with domain " + ((InternalEntity)aBean.getDomain()).toStringInstance() + " to transaction. It is in a different entity domain than other entities of domain " + ((InternalEntity)mEntityDomain).toStringInstance() + " already present in the transaction.");
        }
        if (aBean == null)
        {
            throw new IllegalArgumentException("Must specify an entity to remove");
        }
        // check to see if entity isNew and it's parent is not in txn
        if (aBean.isNew() == true && aBean.getEntityStoreParent() != null && aBean.getEntityStoreParent().isMutable() == true)
        {
            // A new child whose parent is mutable is accepted only if the parent already has a
            // notification in this transaction, so the parent must be stored before its children.
            // Non-new entities and immutable parents skip this check.
            if (AbstractEntityTransaction.getNotification(getTransactionNotification(), aBean.getEntityStoreParent()) == null)
            {
                throw new IllegalArgumentException("Cannot save a new child entity " + ((InternalEntity)aBean).toStringInstance() + " before the parent entity " + ((InternalEntity)aBean.getEntityStoreParent()).toStringInstance() + " is stored in the transaction.");
            }
        }
        return true;
    }

    void storeHelper(Entity entity)
    {
        // Write out catalog information relative to this entity if necessary.
        if ((entity instanceof EntityHome) == false && (entity instanceof EntityDomain) == false)
        {
            boolean wroteRequestedDomain = false;
            // The home is first read from the read-only domain. It is swapped for this domain's
            // home only when a change must be written or the read-only domain has none.
            // wroteRequestedDomain records that the swap happened, so it is done at most once.
            EntityHome home = EntityStoreManager.getReadOnlyEntityDomain(mEntityDomain).getEntityHome(entity.getEntityType());
            //see if home entity impl list contains class
            if (home == null)
            {
                wroteRequestedDomain = true;
                home = mEntityDomain.getEntityHome(entity.getEntityType());
            }
            if (home != null)
            {
                // Each concrete class stored for an entity type is recorded on its home. A class
                // already listed causes no write.
                if (home.getEntityImplNames().contains(entity.getClass().getName()) == false)
                {
                    if (wroteRequestedDomain == false)
                    {
                        wroteRequestedDomain = true;
                        home = mEntityDomain.getEntityHome(entity.getEntityType());
                    }
                    if (home != null)
                    {
                        home.addEntityImplementation(entity.getClass());
                    }
                }
            }
            if (home != null)
            {
                if (home.getHasTopLevelEntities() == false)
                {
                    // An entity with no parent URI is top level, so the home is flagged as having
                    // top-level entities the first time one is stored.
                    if (((InternalEntity)entity).getEntityStoreParentURI() == null)
                    {
                        if (wroteRequestedDomain == false)
                        {
                            wroteRequestedDomain = true;
                            home = mEntityDomain.getEntityHome(entity.getEntityType());
                        }
                        if (home != null)
                        {
                            home.setHasTopLevelEntities(true);
                        }
                    }
                }
            }
            if (home != null)
            {
                if (home.getHasEmbeddedEntities() == false)
                {
                    // An entity with a parent URI is embedded. For example, the first child stored
                    // for a type whose home lacks the flag switches to this domain's home and sets
                    // it.
                    if (((InternalEntity)entity).getEntityStoreParentURI() != null)
                    {
                        if (wroteRequestedDomain == false)
                        {
                            wroteRequestedDomain = true;
                            home = mEntityDomain.getEntityHome(entity.getEntityType());
                        }
                        if (home != null)
                        {
                            home.setHasEmbeddedEntities(true);
                        }
                    }
                }
            }
}        if (entity.isNew())
        {
            // New entities produce only a create notification.
            getTransactionNotification().add(new CreateEntityNotificationImpl(mEntityStore, entity));
            if (getEntityStore().getLogger().isRoleActive("debugRole"))
            {
                getEntityStore().getLogger().debug("debugRole",
                                                   getEntityStore().getLogCategory(),
                                                   "transaction adding " + ((InternalEntity)entity).toStringInstance() + " to domain " + mEntityDomain,
                                                   null);
            }
        }
        else
        {
            // For an existing entity, the cached copy is compared with it. A different URI queues
            // a rename from the cached URI to the current one before the update, and equal URIs on
            // a DBEntityStore queue a possible-rename check.
            Entity cursor = entity.getCachedEntity();
            if (cursor != null)
            {
                if ((cursor.getURI().equals(entity.getURI()) == false))
                {
                    if (getEntityStore().getLogger().isRoleActive("debugRole"))
                    {
                        getEntityStore().getLogger().debug("debugRole",
                                                           getEntityStore().getLogCategory(),
                                                           "transaction renaming " + cursor.getURI() + " to " + entity.getURI(),
                                                           null);
                    }
                    getTransactionNotification().add(new RenameNotificationImpl(entity.getURI(), cursor.getURI()));
                }
                else
                {
                    if (getEntityStore() instanceof DBEntityStore)
                    {
                        getTransactionNotification().add(new MaybeRenameNotification(entity, cursor));
                    }
                }
            }
            if (getEntityStore().getLogger().isRoleActive("debugRole"))
            {
                getEntityStore().getLogger().debug("debugRole",
                                                   getEntityStore().getLogCategory(),
                                                   "transaction updating " + ((InternalEntity)entity).toStringInstance() + " to domain " + mEntityDomain,
                                                   null);
            }
            // An update notification is queued for every existing entity, whether or not a rename
            // was queued before it.
            getTransactionNotification().add(new UpdateEntityNotificationImpl(mEntityStore, entity));
        }
    }

    void removeHelper(Entity bean)
    {
        if (getEntityStore().getLogger().isRoleActive("debugRole"))
        {
            getEntityStore().getLogger().debug("debugRole",
                                               getEntityStore().getLogCategory(),
                                               "transaction removing " + ((InternalEntity)bean).toStringInstance() + " to domain " + mEntityDomain,
                                               null);
        }
        // Deletes are only queued here. Nothing is removed until the transaction acts on the
        // notification.
        getTransactionNotification().add(new DeleteEntityNotificationImpl(mEntityStore, bean));
    }

}
