/*
 * Keeps a per-domain working copy of entities on top of an EntityStore, combining one pending
 * EntityTransaction with a cache of entities read from the store. Lookups by type, name, ID or URI
 * check the transaction's notifications first, so pending stores and deletes win, then the
 * in-memory cache, and only then the store or, when caching is disabled, the read-only domain.
 * Entities read from the store are cached by type and shortened URI, each linked to its read-only
 * counterpart. Commit, apply and rollback pass through to the transaction and clear the caches.
 * After destroy every checked call throws.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.entity.build.MutableChildFactory;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entitystore.AbstractEntityTransaction;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityResultSet;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.entitystore.EntityTransaction;
import com.tibco.pof.entitystore.db.DBEntityStore;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.InstrumentCollectionFactory;
import com.tibco.pof.log.Logger;
import com.tibco.pof.notification.DeleteEntityNotification;
import com.tibco.pof.notification.DeleteNotification;
import com.tibco.pof.notification.EntityNotification;
import com.tibco.pof.notification.Notification;
import com.tibco.pof.notification.impl.CreateInputStreamNotificationImpl;
import com.tibco.pof.notification.impl.DeleteInputStreamNotificationImpl;
import com.tibco.pof.notification.impl.UpdateInputStreamNotificationImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MutableDomainChildFactory extends
        AbstractMutableChildFactory implements MutableChildFactory {
    /**
     * Set to null by destroy; checkValid relies on that null to reject any later use.
     */
    private transient EntityTransaction transaction;

    /**
     * Used as a set: a type is entered as soon as getChildren starts loading it. Name, ID and URI
     * lookups then treat a cache miss for that type as final and don't query the store.
     */
    private transient Map loadedTypes = new HashMap(); // of Class -> null

    /**
     * Keys of the inner maps must always go through shortenUri, so that puts, gets and removes
     * agree on the same key for a URI.
     */
    private transient Map cachedChildren = new HashMap(); // of Class -> (Map
                                                          // of String -> Entity)

    private transient Exception destroyException = null;

    /**
     * Taken from InstrumentCollectionFactory in the constructor and only handed out by the getter.
     */
    private transient InstrumentCollection instrumentCollection = null;

    /**
     * When true, lookups bypass the cache and read from the read-only domain, and cacheEntity and
     * renameEntity throw UnsupportedOperationException.
     */
    private transient boolean cachingDisabled = false;

    public InstrumentCollection getInstrumentCollection() {
        return instrumentCollection;
    }

    public MutableDomainChildFactory(EntityStore entityStore, MutableDomain domain,
            AuthenticationContext authenticationContext) {
        super(entityStore, domain);
        // The transaction is bound to the caller's authentication context and to this domain, and
        // it lives until destroy.
        transaction = mEntityStore.getEntityTransaction(authenticationContext,
                null, domain);
        instrumentCollection = InstrumentCollectionFactory
                .getInstrumentCollection();
    }

    /**
     * Keys are shortened only for a DBEntityStore; any other store keys its cache by the URI
     * exactly as given.
     */
    private String shortenUri(String uri) {
        if (mEntityStore instanceof DBEntityStore)
            return UriFactory.getShortURI(uri);
        else
            return uri;
    }

    /**
     * Returns the union of the types the store holds for this domain and the types already in the
     * cache. Types whose entities exist only in memory are therefore included.
     */
    public Iterator getChildrenClasses() throws EntityStoreException {
        checkValid();
        // Only the keys are used; putting a type found both in the store and in the cache twice
        // leaves a single entry.
        Map classMap = new HashMap();
        //load all entity keys
        for (Iterator iter = mEntityStore.getEntityTypes(mEntityDomain); iter
                .hasNext();) {
            classMap.put(iter.next(), null);
        }
        //cached entities
        for (Iterator iter = cachedChildren.keySet().iterator(); iter.hasNext();) {
            classMap.put(iter.next(), null);
        }
        return classMap.keySet().iterator();
    }

    public List getChildren(Class entityType) throws EntityStoreException {
        checkValid();
        // This branch returns before the cache or loadedTypes is touched, so a domain with caching
        // disabled never fills either.
        if (cachingDisabled)
            // delegate to the read-only domain when caching is disabled
            return EntityStoreManager.getReadOnlyEntityDomain(mEntityDomain)
                    .getChildren(entityType);
        //all children of all types
        if (entityType == null) {
            List list = new ArrayList();
            for (Iterator iter = getChildrenClasses(); iter.hasNext();) {
                Class type = (Class) iter.next();
                list.addAll(getChildren(type));

            }
            return list;
        }
        Map cacheTypeMap = (Map) cachedChildren.get(entityType);

        // A type is loaded from the store at most once per cache lifetime; clearCaches resets
        // this.
        if (!loadedTypes.containsKey(entityType)) {
            // The type is marked before loading starts, so rows that fail to read below still
            // leave it counted as loaded.
            loadedTypes.put(entityType, null);

            if (getLogger().isRoleActive("debugRole"))
                getLogger().debug(
                        "debugRole",
                        getLogCategory(),
                        "Loaded type " + entityType.getName() + " for "
                                + mEntityDomain,
                        null);

            if (cacheTypeMap == null) {
                cacheTypeMap = new HashMap(); // of String (shortened URI) ->
                                                // Entity
                cachedChildren.put(entityType, cacheTypeMap);
            }
            //load all entities from the EntityStore entities

            EntityResultSet rs = mEntityStore.getEntityInputStreams(entityType,
                    mEntityDomain);
            EntityInputStream eis = null;
            while (rs.next()) {
                try {
                    eis = rs.getEntityInputStream();
                    String uri = eis.getRelativeURI();
                    String shortURI = shortenUri(uri);
                    // An entity already cached under this key, for example one added with addChild
                    // or changed in memory, is kept. The store's copy does not replace it.
                    if (!cacheTypeMap.containsKey(shortURI)) {

                        // Each new entity is linked to the read-only domain's copy at the same URI
                        // before it is cached.
                        Entity entity = eis.getEntity();
                        ((InternalEntity) entity)
                                .setCachedEntity(EntityStoreManager
                                        .getReadOnlyEntityDomain(mEntityDomain)
                                        .getChildByURI(entity.getURI(),
                                                entityType));
                        cacheTypeMap.put(shortURI, entity);
                    }
                } catch (IOException e) {
                    // A row that fails to deserialize is logged and skipped, so the result may
                    // hold fewer entities than the store has rows.
                    getLogger().debug("errorRole", getLogCategory(),
                            Logger.getExceptionStackTrace(e), null);
                } catch (ClassNotFoundException e) {
                    getLogger().debug("errorRole", getLogCategory(),
                            Logger.getExceptionStackTrace(e), null);
                } finally {
                    // Each stream is destroyed whether or not its entity was read or cached.
                    if (eis != null)
                        eis.destroy();

                }
            }
        }
        // The list is a new copy, so callers can change it without touching the cache.
        ArrayList ret = new ArrayList(cacheTypeMap.values());
        // Entities deleted in the pending transaction stay in the cache but are dropped from the
        // returned list.
        filterListWithRemovedFromTransaction(ret);
        return ret;
    }

    /**
     * Removes, in place, each entity whose latest transaction notification is a
     * DeleteNotification, as reported by AbstractEntityTransaction.getNotification.
     */
    private void filterListWithRemovedFromTransaction(List ret) {
        for (Iterator iter = ret.iterator(); iter.hasNext();) {
            Entity element = (Entity) iter.next();
            if (AbstractEntityTransaction.getNotification(transaction,
                    element) instanceof DeleteNotification) {
                iter.remove();
            }
        }
    }

    //get uniqueChild
    public Entity getChild(Class type) throws EntityStoreException {
        checkValid();
        Entity result = null;

        // Returns null when there are no children and the one child when there is exactly one. It
        // throws as soon as a second child follows the first. For example, two cached entities of
        // the type cause IllegalArgumentException on the first pass through the loop.
        for (Iterator it = getChildren(type).iterator(); it.hasNext();) {
            Entity e = (Entity) it.next();
            result = e;
            if (it.hasNext())
                throw new IllegalArgumentException(
                        "Cannot call getChild if multiple children exist ");
        }
        return result;
    }

    public Entity getChildByName(Class entityType, String name)
            throws EntityStoreException {
        checkValid();
        // Only this type's notifications are scanned, newest first, so the most recent change to a
        // name decides. For example, with [store X, delete X] the delete at index 1 is seen first
        // and the result is null.
        List notifications = transaction.getNotifications(entityType);

        for (int r = notifications.size() - 1; r >= 0; --r) {
            Notification notification = (Notification) notifications.get(r);

            Entity entity;
            try {
                entity = ((EntityNotification) notification).getEntity();

            } catch (ClassNotFoundException e) {
                getLogger().debug("errorRole", getLogCategory(),
                        Logger.getExceptionStackTrace(e), null);
                continue;
            } catch (IOException e) {
                getLogger().debug("errorRole", getLogCategory(),
                        Logger.getExceptionStackTrace(e), null);
                continue;
            } catch (ClassCastException e) {
                // not an entity notification
                getLogger().debug("errorRole", getLogCategory(),
                        Logger.getExceptionStackTrace(e), null);
                continue;
            }
            if (entity.getName() != null && entity.getName().equals(name)) {
                // A pending delete of a matching name ends the search with null. The cache and the
                // store are not consulted, even if they still hold the entity.
                if (notification instanceof DeleteEntityNotification) {
                    return null;
                } else {
                    return entity;
                }
            }
        }

        Entity entity = null;
        Map entityMap = (Map) cachedChildren.get(entityType);
        if (entityMap != null) {
            // direct lookup by URI for types keyed by name
            if (KeyByName.class.isAssignableFrom(entityType)) {
                entity = (Entity) entityMap.get(shortenUri(UriFactory
                        .getRelativeURI(mEntityDomain, null, entityType, name)));
                if (entity != null)
                    return entity;
            }
            // may be cached so return it
            for (Iterator iter = entityMap.values().iterator(); iter.hasNext();) {
                entity = (Entity) iter.next();
                if (entity.getName() != null && entity.getName().equals(name))
                    return entity;
            }
        }

        // Once getChildren has loaded this type, the cache is complete for it, so a miss means the
        // name does not exist.
        if (loadedTypes.containsKey(entityType)) {
            // loaded but named not found so return null
            if (getLogger().isRoleActive("debugRole"))
                getLogger().debug(
                        "debugRole",
                        getLogCategory(),
                        "Already loaded " + entityType.getName()
                                + " but not found name " + name,
                        null);

            return null;
        }
        // This check comes after the transaction and cache checks. With caching disabled those
        // normally hold nothing for the type, so the read-only domain answers.
        if (cachingDisabled)
            return EntityStoreManager.getReadOnlyEntityDomain(mEntityDomain)
                    .getChildByName(entityType, name);

        //else load it
        EntityInputStream eis = mEntityStore.getEntityInputStreamByName(
                entityType, name, mEntityDomain);
        if (eis != null) {
            try {
                entity = eis.getEntity();
                ((InternalEntity) entity)
                        .setCachedEntity(EntityStoreManager
                                .getReadOnlyEntityDomain(mEntityDomain)
                                .getChildByURI(entity.getURI(), entityType));
                if (entityMap == null) {
                    entityMap = new HashMap();
                    cachedChildren.put(entityType, entityMap);
                }
                entityMap.put(shortenUri(entity.getURI()), entity);
                return entity;
            } catch (ClassNotFoundException e) {
                return null;
            } catch (IOException e) {
                Logger.getLogger().debug("errorRole", null,
                        Logger.getExceptionStackTrace(e), null);
            } finally {
                eis.destroy();
            }
        }
        return null;

    }

    public Entity getChildByID(Class entityType, String id)
            throws EntityStoreException {
        checkValid();
        List notifications = transaction.getNotifications(entityType);

        // Mirrors getChildByName, matching on ID over this type's notifications, newest first. A
        // pending delete with a matching ID returns null without looking further.
        for (int r = notifications.size() - 1; r >= 0; --r) {
            Notification notification = (Notification) notifications.get(r);
            if (notification instanceof EntityNotification) {
                Entity entity = null;
                try {
                    entity = ((EntityNotification) notification).getEntity();
                } catch (ClassNotFoundException e) {
                    getLogger().debug("errorRole", getLogCategory(),
                            Logger.getExceptionStackTrace(e), null);
                    continue;
                } catch (IOException e) {
                    getLogger().debug("errorRole", getLogCategory(),
                            Logger.getExceptionStackTrace(e), null);
                    continue;
                }
                // The entity type is compared here as well, although the notifications scanned
                // are already filtered to this type.
                if (entity.getEntityType() == entityType
                        && entity.getID() != null
                        && entity.getID().equals(id)) {
                    if (notification instanceof DeleteEntityNotification) {
                        return null;
                    } else {
                        return entity;
                    }
                }
            }
        }

        Entity entity = null;
        Map entityMap = (Map) cachedChildren.get(entityType);
        if (entityMap != null) {
            // direct lookup by URI for types not keyed by name
            if (!KeyByName.class.isAssignableFrom(entityType)) {
                entity = (Entity) entityMap.get(shortenUri(UriFactory
                        .getRelativeURI(mEntityDomain, null, entityType, id)));
                if (entity != null)
                    return entity;
            }
            // may be cached so return it
            for (Iterator iter = entityMap.values().iterator(); iter.hasNext();) {
                entity = (Entity) iter.next();
                if (entity.getID() != null && entity.getID().equals(id))
                    return entity;
            }
        }

        // As in getChildByName, a fully loaded type with no cached match returns null without a
        // store query.
        if (loadedTypes.containsKey(entityType)) {
            // loaded but id not found so return null
            if (getLogger().isRoleActive("debugRole"))
                getLogger().debug(
                        "debugRole",
                            getLogCategory(), 
                        "Already loaded " + entityType.getName()
                                + " but not found id " + id,
                        null);
             
            return null;
        }
        if (cachingDisabled)
            return EntityStoreManager.getReadOnlyEntityDomain(mEntityDomain)
                    .getChildByID(entityType, id);

        // else load it
        EntityInputStream eis = mEntityStore.getEntityInputStreamByID(
                entityType, id, mEntityDomain);
        if (eis != null) {
            try {
                entity = eis.getEntity();
                ((InternalEntity) entity)
                        .setCachedEntity(EntityStoreManager
                                .getReadOnlyEntityDomain(mEntityDomain)
                                .getChildByURI(entity.getURI(), entityType));
                if (entityMap == null) {
                    entityMap = new HashMap();
                    cachedChildren.put(entityType, entityMap);
                }
                entityMap.put(shortenUri(entity.getURI()), entity);
                return entity;
            } catch (ClassNotFoundException e) {
                return null;
            } catch (IOException e) {
                Logger.getLogger().debug("errorRole", null,
                        Logger.getExceptionStackTrace(e), null);
            } finally {
                eis.destroy();
            }
        }
        return null;
    }

    /**
     * The entity type is derived from the URI using the domain's class loader. If that class
     * cannot be loaded, the result is null.
     */
    public Entity getChildByURI(String absoluteURI) throws EntityStoreException {
        Class entityType = null;
        try {
            entityType = UriFactory.getEntityType(mEntityDomain
                    .getClassLoader(), absoluteURI);
        } catch (ClassNotFoundException e) {
            return null;
        }
        return getChildByURI(absoluteURI, entityType);
    }

    public Entity getChildByURI(String absoluteURI, Class entityType)
            throws EntityStoreException {
        checkValid();
        // The transaction is checked by exact URI. A delete returns null, and any other entity
        // notification returns its entity.
        Notification notification = transaction.getNotification(absoluteURI);
        // A missing or non-entity notification falls through to the cache lookup.
        if (notification == null || !(notification instanceof EntityNotification)) {

        } else {
            if (notification instanceof DeleteNotification) {
                return null;
            } else {
                try {
                    return ((EntityNotification) notification).getEntity();
                } catch (ClassNotFoundException e) {
                    // Unlike the name and ID lookups, a class-loading failure here is rethrown as
                    // EntityStoreException rather than skipped. An IOException is only logged and
                    // falls through to the cache.
                    throw new EntityStoreException(getLogCategory(), e);
                } catch (IOException e) {
                    Logger.getLogger().debug("errorRole", null,
                            Logger.getExceptionStackTrace(e), null);
                }
            }
        }

        Entity entity = null;
        Map entityMap = (Map) cachedChildren.get(entityType);
        if (entityMap != null) {
            // The cache key is the shortened absolute URI, which matches how getChildren and
            // cacheEntity key their entries.
            entity = (Entity) entityMap.get(shortenUri(absoluteURI));
            if (entity != null)
                return entity;

        }

        if (loadedTypes.containsKey(entityType)) {
            // loaded but uri not found so return null

            if (getLogger().isRoleActive("debugRole"))
                getLogger()
                        .debug(
                                "debugRole",
                                getLogCategory(),
                                "Already loaded " + entityType.getName()
                                        + " but not found uri " + absoluteURI,
                                null);

            return null;
        }
        if (cachingDisabled)
            return EntityStoreManager.getReadOnlyEntityDomain(mEntityDomain)
                    .getChildByURI(absoluteURI, entityType);

        else {
            EntityInputStream eis = null;
            try {
                // else load it
                eis = mEntityStore.getEntityInputStreamByURI(
                        absoluteURI, mEntityDomain);
                if (eis != null) {
                    entity = eis.getEntity();
                    ((InternalEntity) entity)
                            .setCachedEntity(EntityStoreManager
                                    .getReadOnlyEntityDomain(mEntityDomain)
                                    .getEntityByURI(entity.getURI(), entityType));
                    if (entityMap == null) {
                        entityMap = new HashMap();
                        cachedChildren.put(entityType, entityMap);
                    }
                    entityMap.put(shortenUri(entity.getURI()), entity);
                    return entity;
                } else {
                    return null;
                }
            } catch (ClassNotFoundException e) {
                //class not here no entity here
                return null;
            } catch (IOException e) {
                Logger.getLogger().debug("errorRole", null,
                        Logger.getExceptionStackTrace(e), null);
                return null;
            } finally {
                if (eis != null)
                    eis.destroy();
            }
        }
    }

    public List getBrokenChildURIs() throws EntityStoreException {
        throw new UnsupportedOperationException();
    }

    /**
     * Never reads from the store: a type that was never loaded or cached returns an empty list.
     */
    public List getCachedChildren(Class entityType) {
        checkValid();
        List children = new ArrayList();
        if (null == cachedChildren)
            return children;
        Map childMap = (Map) cachedChildren.get(entityType);
        if (null == childMap) {
            // children of that type haven't been cached yet,
            // so return a zero size list.
        } else {
            // The list is a copy of the cached values, with pending deletes removed.
            children.addAll(childMap.values());
            filterListWithRemovedFromTransaction(children);
        }
        return children;
    }

    /**
     * Collects every cached type's entities into one list and then drops pending deletes once over
     * the whole list.
     */
    public List getCachedChildren() {
        checkValid();
        List children = new ArrayList();
        for (Iterator iter = cachedChildren.keySet().iterator(); iter.hasNext();) {
            Class entityType = (Class) iter.next();
            children.addAll(((Map) cachedChildren.get(entityType)).values());
        }
        filterListWithRemovedFromTransaction(children);
        return children;
    }

    /**
     * Create a new MutableEntity of the specified type, assigns the name, adds
     * it to this domain, and marks it for storage.
     */
    public MutableEntity addChild(Class entityType, String name) {
        checkValid();
        // The new entity is built with this domain as its domain. Caching it and marking it for
        // storage follow in that order, so lookups in this factory can find it before commit.
        MutableEntity entity = addChildHelper(entityType, name, this.mEntityDomain, null);
        addChild(entity);
        entity.markForStorage();
        return entity;
    }

    public void removeBrokenChildURI(String uri) {
        throw new UnsupportedOperationException();
    }

    /**
     * Add an Entity to the cache.
     */
    public boolean addChild(Entity entity) {
        checkValid();
        cacheEntity(entity);
        return true;
    }

    /**
     * Removes only from the in-memory cache; the transaction is untouched. Returns false when the
     * URI's type cannot be loaded, when nothing of that type is cached, or when the key is absent.
     */
    public boolean removeFromCache(String absoluteURI) {
        Class entityType = null;
        try {
            entityType = UriFactory.getEntityType(mEntityDomain
                    .getClassLoader(), absoluteURI);
        } catch (ClassNotFoundException e) {
            return false; // not loaded
        }
        Map childMap = (Map) cachedChildren.get(entityType);
        if (childMap == null)
            return false;
        return (childMap.remove(shortenUri(absoluteURI)) != null);
    }

    /**
     * Remove an Entity from the domain's cache only.
     */
    public boolean removeChild(Entity entity) {
        // Cache-only removal: the entity stays in the store and in any pending transaction.
        checkValid();
        return removeFromCache(entity.getURI());
    }

    public void delete(Entity entity) throws EntityLockedException {
        checkValid();
        // The entity is dropped from the cache and its deletion is recorded in the transaction.
        // The delete notification then hides it from the notification checks and from the filtered
        // lists.
        Map childMap = (Map) cachedChildren.get(entity.getEntityType());
        if (childMap != null) {
            childMap.remove(shortenUri(entity.getURI()));
        }
        transaction.remove(entity);
    }

    public void validate() throws EntityStoreException, EntityLockedException,
            EntityInvalidSyntaxException {
        checkValid();
        transaction.validate();
    }

    public int commit() throws EntityStoreException, EntityLockedException,
            EntityInvalidSyntaxException {
        return commit(false);
    }

    /**
     * With isWrite false, the caches are cleared after the transaction commits, so later lookups
     * reload from the store. With isWrite true, as used by commitWithDestroy, the cached entities
     * are kept.
     */
    public int commit(boolean isWrite) throws EntityStoreException,
            EntityLockedException, EntityInvalidSyntaxException {
        checkValid();
        // If the transaction commit throws, clearCaches is skipped and the caches keep their
        // pre-commit contents.
        int commited = transaction.commit(isWrite);
        if (!isWrite)
            clearCaches();
        return commited;
    }

    public int commitWithDestroy() throws EntityStoreException,
            EntityLockedException, EntityInvalidSyntaxException {
        return commit(true);
    }

    public int apply() throws EntityStoreException, EntityLockedException,
            EntityInvalidSyntaxException {
        checkValid();
        // The caches are cleared after apply, so every type is loaded again on its next use.
        int applied = transaction.apply();
        clearCaches();
        return applied;
    }

    public void rollback() {
        checkValid();
        // The caches are cleared after rollback, so discarded in-memory edits are not returned by
        // later lookups.
        transaction.rollback();
        clearCaches();
    }

    /**
     * Clearing both maps together keeps them in step: a loaded type with no cache map would make
     * getChildren's cache lookups fail.
     */
    private void clearCaches() {
        loadedTypes.clear();
        cachedChildren.clear();
    }

    public void storeInputStream(String relativeURI, InputStream inputStream,
            long length) {
        checkValid();
        transaction.storeInputStream(relativeURI, inputStream, length);
    }

    public void cacheEntity(Entity entity) {
        // Unlike most public methods, this one does not call checkValid.
        if (cachingDisabled)
            throw new UnsupportedOperationException();
        Map map = (Map) cachedChildren.get(entity.getEntityType());
        if (map == null) {
            map = new HashMap();
            cachedChildren.put(entity.getEntityType(), map);
        }

        String uri = null;

        //			 in case something points to an entity from symbols, its parent will be
        //				set to that domian and thus the mutabledomainchildfactory, which has
        //				some assumptions that all entities have the domains uri as base for
        //				their own uri, and in the case of mutabledomains for symbol entities
        //				this is not true.
        //				So we force a full uri for this case.
        if (!mEntityDomain.getName().equals(entity.getDomain().getName()))
            uri = UriFactory.getFullyQualifiedURI(entity);
        else
            uri = entity.getURI();

        map.put(shortenUri(uri), entity);
    }

    /**
     * The entity is cached first, so later lookups return this instance, and then it is recorded
     * as a pending store in the transaction.
     */
    public void store(Entity entity) throws EntityLockedException {
        checkValid();
        cacheEntity(entity);
        transaction.store(entity);
    }

    public void removeInputStream(String relativeURI) {
        checkValid();
        transaction.removeInputStream(relativeURI);
    }

    /**
     * Moves a cached entity to its new key within the same type map. An entity that is not cached
     * is left alone. A class that cannot be loaded from the old URI raises EntityStoreException.
     */
    public void renameEntity(String oldURI, String newURI) {
        checkValid();
        if (cachingDisabled)
            throw new UnsupportedOperationException();
        Class entityType = null;
        try {
            entityType = UriFactory.getEntityType(mEntityDomain
                    .getClassLoader(), oldURI);
        } catch (ClassNotFoundException e) {
            throw new EntityStoreException(getLogCategory(), e);
        }
        Map map = (Map) cachedChildren.get(entityType);
        if (map != null) {
            Entity entity = (Entity) map.remove(shortenUri(oldURI));
            if (entity != null) {
                map.put(shortenUri(newURI), entity);
            }
        }
    }

    /**
     * Returns null when the type cannot be loaded from the URI. Otherwise it applies the same
     * transaction check as getChildByURI but never queries the store.
     */
    public Entity getCachedEntityByURI(String oldURI) {

        Class entityType = null;
        try {
            entityType = UriFactory.getEntityType(mEntityDomain
                    .getClassLoader(), oldURI);
        } catch (ClassNotFoundException e) {
            return null; // not loaded
        }
        return getCachedEntityByURI(oldURI, entityType);
    }

    public Entity getCachedEntityByURI(String uri, Class entityType) {
        checkValid();
        Notification notification = transaction.getNotification(uri);

        if (notification == null || !(notification instanceof EntityNotification)) {

        } else {
            if (notification instanceof DeleteNotification) {
                return null;
            } else {
                try {
                    return ((EntityNotification) notification).getEntity();

                } catch (ClassNotFoundException e) {
                    throw new EntityStoreException(getLogCategory(), e);
                } catch (IOException e) {
                    Logger.getLogger().debug("errorRole", null,
                            Logger.getExceptionStackTrace(e), null);
                }
            }
        }

        // Only the cache is consulted after the transaction; a miss returns null even if the store
        // holds the entity.
        Map childMap = (Map) cachedChildren.get(entityType);
        if (childMap != null) {
            return (Entity) childMap.get(shortenUri(uri));
        }

        return null;

    }

    public AuthenticationContext getApplicationLevelAuthenticationContext() {
        checkValid();
        return transaction.getAuthenticationContext();
    }

    public void moveChild(Entity entity) {
        throw new UnsupportedOperationException();
    }

    /**
     * A null transaction means destroy has run. The stored exception, which exists only if debug
     * logging was active at destroy time, becomes the cause, so the failure shows where the domain
     * was destroyed.
     */
    protected void checkValid() {
        if (transaction == null) {
            if (destroyException == null) {
                throw new EntityStoreException(
                        "Domain used after it has been destroyed.");
            } else {
                throw new EntityStoreException(getLogCategory(), destroyException);
            }
        }
    }

    public void destroy() {
        // Calling destroy twice throws, because the first call leaves transaction null.
        checkValid();
        if (getLogger().isRoleActive("debugRole")) {
            // Captures a stack trace at destroy time only while the debug role is active, to be
            // reported later by checkValid.
            destroyException = new Exception(
                    "Domain used after it has been destroyed: " + mEntityDomain);
        }
        transaction.destroy();
        transaction = null;
        // The caches and the domain reference are released. Methods that skip checkValid and read
        // them afterwards can hit a NullPointerException.
        loadedTypes = null;
        cachedChildren = null;
        mEntityDomain = null;
    }

    public InputStream getInputStream(String relativeURI) throws IOException {
        checkValid();
        //check transaction for the uri
        List notifications = transaction.getNotifications();
        for (int r = notifications.size() - 1; r >= 0; --r) {
            Notification n = (Notification) notifications.get(r);
            // The notifications are scanned newest first and the first match wins, so the latest
            // change for a URI decides. A null return means the stream was
            // deleted in this transaction.
            if (n.getRelativeURI().equals(relativeURI)) {
                // Only input-stream notifications decide the result. Any other notification with
                // the same URI is passed over and the scan goes on to older entries.
                if (n instanceof CreateInputStreamNotificationImpl) {
                    return ((CreateInputStreamNotificationImpl) n)
                            .getInputStreamCopy();
                } else if (n instanceof UpdateInputStreamNotificationImpl) {
                    return ((UpdateInputStreamNotificationImpl) n)
                            .getInputStreamCopy();
                } else if (n instanceof DeleteInputStreamNotificationImpl) {
                    return null;
                }
            }
        }
        //and then the entity store.
        return mEntityStore.getInputStream(relativeURI);
    }

    /**
     * Starts from the store's URIs under the given prefix, then replays the transaction's
     * notifications oldest first. For example, a create then a delete of the same URI removes it,
     * while a delete then a create keeps it.
     */
    public Iterator getInputStreamURIs(String relativeURI) {
        checkValid();
        Map inputStreamUris = new HashMap();

        for (Iterator it = mEntityStore.getInputStreamURIs(relativeURI); it
                .hasNext();) {
            inputStreamUris.put((String) it.next(), null);
        }
        List notifications = transaction.getNotifications();
        for (Iterator it = notifications.iterator(); it.hasNext();) {
            Notification n = (Notification) it.next();
            if (n instanceof CreateInputStreamNotificationImpl) {
                inputStreamUris.put(n.getRelativeURI(), null);
            } else if (n instanceof UpdateInputStreamNotificationImpl) {
                inputStreamUris.put(n.getRelativeURI(), null);
            } else if (n instanceof DeleteInputStreamNotificationImpl) {
                inputStreamUris.remove(n.getRelativeURI());
            }
        }
        return inputStreamUris.keySet().iterator();
    }

    /**
     * The transaction holds disable flags, so both setters pass the inverted value.
     */
    public void setLockingEnabled(boolean value) {
        checkValid();
        transaction.setDisableLocking(!value);
    }

    public void setNotificationEnabled(boolean value) {
        checkValid();
        transaction.setDisableNotification(!value);
    }

    public EntityTransaction getEntityTransaction() {
        return transaction;
    }

    public void breakLock(Lockable entity) throws EntityStoreException {
        checkValid();
        transaction.breakLock(entity);
    }

    /**
     * When the entity has no store parent object, the newest entity notification whose shortened
     * URI matches the entity's store-parent URI supplies the parent. Read failures are ignored and
     * the scan continues, and null is returned if nothing matches.
     */
    public Entity getParent(final Entity entity) {
        Entity parent = entity.getEntityStoreParent();
        if (parent == null) {
            // Both sides of this comparison are shortened with UriFactory.getShortURI regardless
            // of the store type, unlike the cache keys built by shortenUri.
            final String parentShortURI = UriFactory
                    .getShortURI(((InternalEntity) entity)
                            .getEntityStoreParentURI());

            List notifications = transaction.getNotifications();
            for (int r = notifications.size() - 1; r >= 0; --r) {
                Notification notification = (Notification) notifications.get(r);
                if (notification instanceof EntityNotification &&
                        UriFactory.getShortURI(notification.getRelativeURI())
                                .equals(parentShortURI)) {
                    try {
                        return ((EntityNotification) notification).getEntity();
                    } catch (ClassNotFoundException e) {} //ignore it
                      catch (IOException e) {} //ignore it
                }
            }
        }
        return parent;
    }

    /**
     * This only flips the flag; entries already cached stay in place, and cacheEntity and
     * renameEntity start throwing once it is true.
     */
    public void setCachingDisabled(boolean b) {
        cachingDisabled = b;

    }

}
