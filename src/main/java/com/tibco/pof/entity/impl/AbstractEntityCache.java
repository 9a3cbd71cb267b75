/*
 * Caches the entities of one type within one domain in a store-supplied Ehcache cache keyed by
 * relative URI, and remembers URIs that failed to load in a separate negative set. Lookups go
 * first to the negative set, then to the cache, then to the entity store; anything loaded is
 * cached, and any miss is recorded as negative. The instance registers with the store as a
 * listener for its type, and transaction notifications then re-key, replace or drop cached entries
 * for renames, creates, updates and deletes. Its List and Collection face is read-only: iteration
 * walks URIs from the store lazily, size asks the store, and every mutator or index operation
 * throws.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityIterator;
import com.tibco.pof.entity.EntityListenerManager;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.db.DBEntityStore;
import com.tibco.pof.log.Logger;
import com.tibco.pof.notification.CreateEntityNotification;
import com.tibco.pof.notification.CreateNotification;
import com.tibco.pof.notification.DeleteEntityNotification;
import com.tibco.pof.notification.EntityNotification;
import com.tibco.pof.notification.Notification;
import com.tibco.pof.notification.RenameNotification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.TransactionNotificationListener;
import com.tibco.pof.notification.UpdateEntityNotification;
import com.tibco.pof.notification.impl.EntityNotificationImpl;
import com.tibco.pof.util.KeyResolver;
import com.tibco.pof.util.ReaderWriterMonitor;
import com.tibco.pof.util.Strings;
import com.tibco.sdk.tools.MTrace;

import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

/**
 * The base cache class for the entity collection and its child collections
 *
 */
public abstract class AbstractEntityCache
    extends AbstractCollection
    implements EntityCollection, NotifiableCache, List, TransactionNotificationListener, KeyResolver
{
    /**
     * All debug and error output from this cache goes through the store's logger, under the
     * "debugRole", "errorRole" and "warnRole" roles used below.
     */
    @Override
    public MTrace getLogger ()
    {
        return mEntityStore.getLogger();
    }

    @SuppressWarnings ("unused")
    public static final char CLASS_NAME_SEPARATOR = ':';

    /**
     * The entity type is required, and this constructor is the only place the store listener is
     * registered, so the cache learns of notifications for its type. The cache itself is taken
     * from the store under the type's fully qualified class name.
     */
    AbstractEntityCache (Class pEntityType, EntityStore pEntityStore, EntityDomain pEntityDomain)
    {
        mEntityStore = pEntityStore;

        if (pEntityType == null)
        {
            throw new IllegalArgumentException("Must specify an EntityType");
        }

        mEntityType = pEntityType;
        // The domain must be an AbstractEntityDomain; any other EntityDomain makes this cast throw
        // ClassCastException.
        mEntityDomain = (AbstractEntityDomain)pEntityDomain;
        mEntityStore.addEntityListener(mEntityType, this);

        mCache = mEntityStore.getCache(pEntityType.getName());

        if (KeyByName.class.isAssignableFrom(mEntityType))
        {
            shortURIEnabled = true;
        }

        // The flag ends up true exactly when the store is a DBEntityStore, and it selects short
        // URIs both for cache keys and for notification keys.
        shortURIEnabled = mEntityStore instanceof DBEntityStore;
    }

    protected boolean useShortURIs ()
    {
        return shortURIEnabled;
    }

    /**
     * Turns a relative URI into the key form used by mCache and the negative set, so entries
     * written and read through this method always agree on their keys.
     */
    private String toCacheKey (String pKey)
    {
        if (shortURIEnabled)
        {
            return UriFactory.getShortURI(pKey);
        }
        else
        {
            return pKey;
        }
    }

    /**
     * Picks the notification's short or full relative URI in the same mode as toCacheKey, so
     * entries cached by getValue or onInit are found again when a notification for them arrives.
     */
    private String getNotificationKey (EntityNotification pNotification)
    {
        if (shortURIEnabled)
        {
            return pNotification.getShortRelativeURI();
        }
        else
        {
            return pNotification.getRelativeURI();
        }
    }

    /**
     * Resolves a relative URI in the order negative set, cache, store. A loaded entity is cached,
     * which also clears its negative entry. When the store has no stream, the stream yields no
     * entity, or reading throws IOException or ClassNotFoundException, the key is added to the
     * negative set, so later calls return null without touching the store until a create
     * notification or putInCache clears it.
     */
    @Override
    public Object getValue (Object pRelativeURI)
    {
        String lCacheKey = toCacheKey((String)pRelativeURI);
        if (isNegativelyCached(lCacheKey))
        {
            return null;
        }

        EntityInputStream lEIS;
        Entity lEntity;
        try
        {
            lEntity = getCachedEntity(lCacheKey);
            if (lEntity != null)
            {
                return lEntity;
            }

            // The stream is read for this collection's domain, so the entity that gets cached
            // belongs to it.
            lEIS = mEntityStore.getEntityInputStreamByURI(lCacheKey, mEntityDomain);
            if (lEIS != null)
            {
                lEntity = lEIS.getEntity();
            }
            if (lEntity != null)
            {
                putInCache(lCacheKey, lEntity);
                return lEntity;
            }
        }
        catch (IOException pIOE)
        {
            getLogger().debug("warnRole", "EntityCollection", Logger.getExceptionStackTrace(pIOE), null);
        }
        catch (ClassNotFoundException pCNFE)
        {
            getLogger().debug("warnRole", "EntityCollection", Logger.getExceptionStackTrace(pCNFE), null);
            getLogger().debug("warnRole", "EntityCollection", "Missing class for uri " + lCacheKey, null);
        }
        addToNegativeCache(lCacheKey);
        return null;
    }

    /**
     * Undoes the listener registration made in the constructor.
     */
    @Override
    protected void finalize ()
    {
        mEntityStore.removeEntityListener(mEntityType, this);
    }

    @Override
    public Class getEntityTypeOfElements ()
    {
        return mEntityType;
    }

    @Override
    public ReaderWriterMonitor getMonitor ()
    {
        return mEntityStore.getMonitor(null);
    }

    /**
     * Looks only in memory and never loads from the store. For name-keyed types the ID is not part
     * of the key, so cached entities are scanned; for all other types the URI is built from the ID
     * and looked up directly.
     */
    @Override
    public Entity getCachedEntityByID (String pID)
    {
        if (isKeyedByName())
        {
            Iterator localIterator = this.getCachedEntities();
            while (localIterator.hasNext())
            {
                Entity localEntity = (Entity) localIterator.next();
                // Exact class equality means cached entities of subtypes whose URIs match the
                // pattern are not returned.
                if ((localEntity.getEntityType() == getEntityTypeOfElements()) && (localEntity.getID() != null) && (localEntity.getID().equals(pID)))
                {
                    ((EntityIterator)localIterator).release();
                    return localEntity;
                }
            }
            return null;
        }
        return getCachedEntityByURI(UriFactory.getRelativeURI(mEntityDomain,null,getEntityTypeOfElements(),pID));
    }

    /**
     * This is the mirror of getCachedEntityByID: name-keyed types are looked up by a URI built
     * from the name, other types by a scan. The finally block releases the iterator on every exit
     * path.
     */
    @Override
    public Entity getCachedEntityByName (String pName)
    {
        if (isKeyedByName())
        {
            return getCachedEntityByURI(UriFactory.getRelativeURI(mEntityDomain,null,getEntityTypeOfElements(),pName));
        }

        Iterator localIterator = this.getCachedEntities();
        try
        {
            while (localIterator.hasNext())
            {
                Entity localEntity = (Entity) localIterator.next();
                if ((localEntity.getEntityType() == getEntityTypeOfElements()) && (localEntity.getName() != null) && (localEntity.getName().equals(pName)))
                {
                    return localEntity;
                }
            }
            return null;
        }
        finally
        {
            if (localIterator != null)
            {
                ((EntityIterator)localIterator).release();
            }
        }
    }

    /**
     * Clears the Ehcache entries only; the negative set keeps its URIs.
     */
    public void removeAll ()
        throws IOException
    {
        if (mCache != null)
        {
            mCache.removeAll();
        }
    }

    /**
     * The entry is removed in every case. The method reports interest when the entity was cached,
     * when the subclass wants all entities, or when the transaction was local, and then attaches
     * the removed entity, possibly null, to the notification so listeners can see its last state.
     */
    private boolean handleDeleteNotification (String pKey, EntityNotification pNotification, boolean pIsLocal)
    {
        String notificationKey = getNotificationKey(pNotification);
        Entity localEntity = getCachedEntity(notificationKey);
        boolean doNotify = (localEntity != null) || hasInterestInAllEntities() || pIsLocal;
        mCache.remove(notificationKey);
        if (doNotify)
        {
            ((EntityNotificationImpl)pNotification).setCachedEntity(localEntity);
        }
        return doNotify;
    }

    /**
     * The key is recomputed from the notification. There is interest when the entity is cached,
     * when the subclass wants all entities, when the transaction was local, or when a listener is
     * registered for the notification's type. A ClassNotFoundException keeps whatever value the
     * flag had reached before it was thrown.
     */
    private boolean setCachedEntityByURI (String pRelativeURI, EntityNotification pNotification, boolean pIsLocal)
    {
        boolean localHasInterestInAllEntities = false;
        Entity localEntity = null;
        try
        {
            pRelativeURI = getNotificationKey(pNotification);
            localEntity = getCachedEntity(pRelativeURI);
            localHasInterestInAllEntities = ((localEntity != null) || hasInterestInAllEntities() || pIsLocal);
            if ((!localHasInterestInAllEntities) && (EntityListenerManager.isEntityListenerRegistered(pNotification.getEntityType())))
            {
                localHasInterestInAllEntities = true;
            }
        }
        catch (ClassNotFoundException localClassNotFoundException)
        {
        }

        if (localHasInterestInAllEntities)
        {
            Entity localNewEntity = null;


            try
            {
                localNewEntity = pNotification.getEntity();
                // A local commit hands in the mutable domain's instance; the cache keeps its own
                // domain's copy, read back from the store.
                if (localNewEntity != null && localNewEntity.getDomain() != mEntityDomain)
                {
                    EntityInputStream lEIS = mEntityStore.getEntityInputStreamByURI(pRelativeURI, mEntityDomain);
                    localNewEntity = (lEIS == null) ? null : lEIS.getEntity();
                }
            }
            catch (Exception e)
            {
                if (getLogger().isRoleActive("debugRole"))
                {
                    getLogger().debug("debugRole", "EntityCollection", e.toString(), null);
                }
            }

            // If fetching failed or the store had no stream, null is cached under the key, and
            // getCachedEntity reads that back as a miss. Either way the key leaves the negative
            // set, and the previously cached entity is attached to the notification.
            putInCache(pRelativeURI, localNewEntity);
            ((EntityNotificationImpl)pNotification).setCachedEntity(localEntity);
        }
        return localHasInterestInAllEntities;
    }

    @Override
    public Entity getCachedEntityByURI (String pURI)
    {
        return getCachedEntity(toCacheKey(pURI));
    }

    /**
     * Takes a key that is already converted. A CacheException is logged and treated as a miss.
     */
    private Entity getCachedEntity (String pKey)
    {
        Entity lEntity;
        try
        {
            Element lCacheEntry = mCache.get(pKey);
            if (lCacheEntry == null)
            {
                lEntity = null;
            }
            else
            {
                lEntity = (Entity)lCacheEntry.getValue();
            }
        }
        catch (CacheException pCE)
        {
            lEntity = null;
            getLogger().debug("errorRole", "EntityCollection", Logger.getExceptionStackTrace(pCE), null);
        }
        return lEntity;
    }

    /**
     * Subclass hooks used when the cache has no match; the defaults return null, so nothing beyond
     * the cache is searched.
     */
    protected Entity getLazyEntityByName (String pName) { return null; }
    protected Entity getLazyEntityByID (String pID) { return null; }

    /**
     * When the ID forms the key (the type is not name-keyed) and short URIs are on, the lookup
     * goes through getValue, so it can load from the store and consults the negative set.
     * Otherwise only the cache scan and the lazy hook are tried.
     */
    @Override
    public Entity getEntityByIDOrNull (String pID)
        throws EntityStoreException
    {
        if (!isKeyedByName() && useShortURIs())
        {
            return (Entity)getValue(UriFactory.getRelativeURI(mEntityDomain,null,getEntityTypeOfElements(),pID));
        }

        Entity entity = getCachedEntityByID(pID);
        if (entity == null)
        {
            entity = getLazyEntityByID(pID);
        }
        return entity;
    }

    /**
     * Like getEntityByIDOrNull, but throws EntityNotFoundException, with the domain's default locale,
     * instead of returning null. The true flag marks the key as an ID.
     */
    @Override
    public Entity getEntityByID (String pID)
        throws EntityNotFoundException, EntityStoreException
    {
        Entity entity = getEntityByIDOrNull(pID);
        if (entity != null)
        {
            return entity;
        }
        else
        {
            throw new EntityNotFoundException(mEntityDomain.getDefaultAuthenticationContext().getLocale(),
                                              getEntityTypeOfElements(), pID, null, true);
        }
    }

    /**
     * Name counterpart of getEntityByIDOrNull: only name-keyed types on short URIs go through the
     * store.
     */
    @Override
    public Entity getEntityByNameOrNull (String pName)
        throws EntityStoreException
    {
        if (isKeyedByName() && useShortURIs())
        {
            return (Entity)getValue(UriFactory.getRelativeURI(mEntityDomain,null,getEntityTypeOfElements(),pName));
        }

        Entity entity = getCachedEntityByName(pName);
        if (entity == null)
        {
            entity = getLazyEntityByName(pName);
        }
        return entity;
    }

    @Override
    public Entity getEntityByName (String pName)
        throws EntityNotFoundException, EntityStoreException
    {
        // The false flag marks the key as a name, where getEntityByID passes true.
        Entity entity = getEntityByNameOrNull(pName);
        if (entity != null)
        {
            return entity;
        }
        else
        {
            throw new EntityNotFoundException(mEntityDomain.getDefaultAuthenticationContext().getLocale(),
                                              getEntityTypeOfElements(), pName, null, false);
        }
    }

    /**
     * Returns this collection, which lazily walks all of the entities of type
     * entityTypeOfElements in the domain.
     */
    @Override
    public Collection getEntities ()
        throws EntityStoreException
    {
        return this;
    }

    /**
     * Each call builds a new iterator from the store's current URI list for this type and domain,
     * handing it this collection to resolve the URIs as it walks them.
     */
    @Override
    public Iterator iterator ()
    {
        return new LazyEntityIterator(this,
                                      mEntityStore.getEntityURIs(getEntityTypeOfElements(), mEntityDomain));
    }

    /**
     * new ArrayList copies through this collection's lazy iterator, so every entity of the type is
     * resolved. The list is then sorted ascending with DefaultComparator and wrapped read-only.
     */
    @Override
    public Collection getSortedEntities ()
        throws EntityStoreException
    {
        ArrayList lTree = new ArrayList(getEntities());
        Collections.sort(lTree, new DefaultComparator());
        return Collections.unmodifiableList(lTree);
    }

    /**
     * Asks for all entities of the specified type that are currently in-memory for a domain.
     * <p/>
     * The order of entities returned is arbitrary.
     *
     * @return an iterator over the cached entities of the element type
     */
    @Override
    public Iterator getCachedEntities ()
    {
        List entities = new ArrayList();

        try
        {
            // mCache is the lock that makes this snapshot of keys and values consistent against
            // other code that also synchronizes on it.
            synchronized (mCache)
            {
                String lPattern = UriFactory.loadMapping(getEntityTypeOfElements());
                // Ehcache returns only the keys of elements that have not expired; keys cached for
                // other entity types are filtered out by the type's URI pattern.
                List keys = mCache.getKeysWithExpiryCheck();
                Entity entity;

                for (int i = 0; i < keys.size(); i++)
                {
                    String key = (String)keys.get(i);
                    if (UriFactory.isUriForEntityOfType(key, lPattern))
                    {
                        entity = getCachedEntity(key);
                        // Null values, such as those cached by setCachedEntityByURI after a failed
                        // fetch, are skipped.
                        if (entity != null)
                        {
                            entities.add(entity);
                        }
                    }
                }
            }
        }
        catch (CacheException pCE)
        {
            // On a CacheException the iterator still covers the entities collected before the
            // failure.
            getLogger().debug("errorRole", "EntityCollection", Logger.getExceptionStackTrace(pCE), null);
        }

        // Wrapped as an AbstractEntityIterator so that callers can cast the result and call
        // release(), as getCachedEntityByName does.
        return new AbstractEntityIterator(entities.iterator());
    }

    /**
     * Asks for a sorted, read only iterator over the entities of the element type whose names
     * match the passed pattern.
     */
    @Override
    public Iterator searchEntities(String pPattern)
        throws EntityStoreException
    {
        // Each matching name is resolved through getEntityByNameOrNull, so it may be loaded from
        // the store. Names that resolve to null are dropped, and the result is sorted and
        // read-only.
        List entities = new ArrayList();

        Iterator entityNames = searchEntityNames(pPattern);
        while (entityNames.hasNext())
        {
            String entityName = (String) entityNames.next();
            Entity entity = getEntityByNameOrNull(entityName);

            if (entity == null && mEntityDomain instanceof MutableDomain)
            {
            }
            if (entity != null)
            {
                entities.add(entity);
            }
        }
        Collections.sort(entities, new DefaultComparator());

        return Collections.unmodifiableList(entities).iterator();
    }

    @Override
    public String toString ()
    {
        return toStringEntityCollectionInstance();
    }

    /**
     * Uses "EC" when the runtime class's short name is "AbstractEntityCollection", and that short
     * name otherwise; for example, class X caching type Y prints "X(Y)".
     */
    private String toStringEntityCollectionInstance ()
    {
        String lClassName = "EC";
        String lCacheClassName = Strings.shortClassName(this.getClass());
        if (!lCacheClassName.equals("AbstractEntityCollection"))
        {
            lClassName = lCacheClassName;
        }
        StringBuffer lStringBuffer = new StringBuffer(lClassName);
        lStringBuffer.append("(");
        lStringBuffer.append(Strings.shortClassName(getEntityTypeOfElements()));
        lStringBuffer.append(")");
        return lStringBuffer.toString();
    }

    /**
     * Caches the entity under the key derived from its own URI, which also removes that key from
     * the negative set, so later lookups find it without going to the store.
     */
    @Override
    synchronized public void onInit (Entity pEntity)
    {
        putInCache(toCacheKey(pEntity.getURI()), pEntity);
        if (getLogger().isRoleActive("debugRole"))
        {
            getLogger().debug("debugRole", "EntityCollection", "onInit " + ((InternalEntity)pEntity).toStringInstance() + " domain " + pEntity.getDomain(), null);
        }
    }

    /**
     * Clearing the negative entry first ensures that, after this call, a key is never both cached
     * and marked negative. The entity must be Serializable, or the cast throws.
     */
    private void putInCache (String pKey, Entity pEntity)
    {
        removeFromNegativeCache(pKey);
        mCache.put(new Element(pKey, (Serializable) pEntity));
    }

    // Transaction Notification Listener

    @Override
    public void onTransactionNotification(TransactionNotification pTransactionNotification)
    {
        //for the whole transaction list:
        List notificationList = pTransactionNotification.getNotifications();

        int notificationListSize = notificationList.size();

        // Renames are matched by the type pattern of the new URI, and their entity is moved from
        // the old key to the new one. Other entity notifications are handled only when their type
        // equals this collection's element type exactly.
        for (int i = 0; i < notificationListSize; i++)
        {
            Notification notification = (Notification) notificationList.get(i);
            boolean wasHandled = false;

            if (notification instanceof RenameNotification && UriFactory.isUriForEntityOfType(notification.getRelativeURI(), getEntityTypeOfElements()))
            {
                RenameNotification lRenameNotification = (RenameNotification)notification;
                String key = toCacheKey(lRenameNotification.getOldRelativeURI());
                Entity entity = getCachedEntity(key);
                if (entity != null)
                {
                    mCache.remove(key);
                    putInCache(toCacheKey(notification.getRelativeURI()), entity);
                }
                else
                {
                    if (getLogger().isRoleActive("debugRole"))
                    {
                        getLogger().debug("debugRole", "EntityCollection", "Skipping entity " + notification.getRelativeURI() + " with operation " + notification.getOperation() + " for " + this.toString(), null);
                    }
                }
            }
            else if (notification instanceof EntityNotification)
            {
                EntityNotification entityNotification = (EntityNotification)notification;
                if (getEntityTypeOfElements() == entityNotification.getEntityTypeOrNull())
                {
                    if (notification instanceof CreateNotification)
                    {
                        // After a create, the URI must no longer short-circuit to null in
                        // getValue, even if this cache takes no interest in the entity.
                        removeFromNegativeCache(getNotificationKey(entityNotification));
                        try
                        {
                            // Reaching the in-memory limit when a create arrives triggers the
                            // subclass hook incrementCountSequence, which does nothing by default.
                            if (mCache.getSize() >= mCache.getCacheConfiguration().getMaxElementsInMemory())
                            {
                                incrementCountSequence();
                            }
                        }
                        catch (IllegalStateException pISE)
                        {
                            getLogger().debug("debugRole", "EntityCollection", Logger.getExceptionStackTrace(pISE), null);
                            // An IllegalStateException from Ehcache abandons the remaining
                            // notifications of this transaction, not just the current one.
                            return;
                        }
                        catch (CacheException pCE)
                        {
                            getLogger().debug("errorRole", "EntityCollection", Logger.getExceptionStackTrace(pCE), null);
                        }
                    }
                    // The local flag ensures that changes committed in this process always count
                    // as handled.
                    wasHandled = handleEntityNotification(entityNotification, pTransactionNotification.isLocal());
                    if (!wasHandled)
                    {
                        if (getLogger().isRoleActive("debugRole"))
                        {
                            getLogger().debug("debugRole", "EntityCollection", "Skipping entity " + notification.getRelativeURI() + " with operation " + notification.getOperation() + " for " + this.toString(), null);
                        }
                    }
                }
            }
        }
    }

    protected void incrementCountSequence() { }

    /**
     * The negative set is a plain HashSet, so every read and write of it goes through these
     * methods, which are synchronized on this instance.
     */
    private synchronized void addToNegativeCache(String pURI)
    {
        if (getLogger().isRoleActive("debugRole"))
        {
            getLogger().debug("debugRole", "EntityCollection", "Negative Cache: adding " + pURI, null);
        }
        mNegativeCache.add(pURI);
    }

    private synchronized void removeFromNegativeCache(String pURI)
    {
        if (mNegativeCache.remove(pURI))
        {
            if (getLogger().isRoleActive("debugRole"))
            {
                getLogger().debug("debugRole", "EntityCollection", "Negative Cache: removing " + pURI, null);
            }
        }
    }

    synchronized private boolean isNegativelyCached(String pURI)
    {
        pURI = toCacheKey(pURI);
        if (mNegativeCache.contains(pURI))
        {
            if (getLogger().isRoleActive("debugRole"))
            {
                getLogger().debug("debugRole", "EntityCollection", "Negative Cache: found " + pURI, null);
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Creates and updates both replace the cached entity; deletes drop it. An EntityNotification
     * of any other kind is left unhandled and returns false.
     */
    private boolean handleEntityNotification(EntityNotification pEntityNotification, boolean pIsLocal)
    {
        //if entity is of this type and we set the entity in the cache successfully
        boolean handled = false;

        if (pEntityNotification instanceof CreateEntityNotification)
        {
            handled = setCachedEntityByURI(pEntityNotification.getRelativeURI(), pEntityNotification, pIsLocal);
        }
        else if (pEntityNotification instanceof UpdateEntityNotification)
        {
            if (isKeyedByName())
            {
                // For name-keyed types the old entry goes first, so if setCachedEntityByURI then
                // finds no interest, the stale entity is not left in the cache.
                mCache.remove(getNotificationKey(pEntityNotification));
            }

            handled = setCachedEntityByURI(pEntityNotification.getRelativeURI(), pEntityNotification, pIsLocal);
        }
        else if (pEntityNotification instanceof DeleteEntityNotification)
        {
            // the cached entity is dropped and attached to the notification if there is interest in it
            handled = handleDeleteNotification(pEntityNotification.getRelativeURI(), pEntityNotification, pIsLocal);
        }
        return handled;
    }

    /**
     * Subtypes of KeyByName count as name-keyed too, because isAssignableFrom is used.
     */
    private boolean isKeyedByName()
    {
        return KeyByName.class.isAssignableFrom(getEntityTypeOfElements());
    }

    @Override
    public abstract boolean hasInterestInAllEntities();

    /**
     * The count comes from the store on every call and is not the number of entries in the cache.
     */
    @Override
    public int size ()
    {
        return mEntityStore.getSize(getEntityTypeOfElements(), mEntityDomain);
    }

    /**
     * Index access cannot work because entities are only reachable through the lazy iterator.
     */
    @Override
    public Object get (int index)
    {
        throw new UnsupportedOperationException("You must use the iterator to walk thru this list");
    }

    //default comparator

    static class DefaultComparator
        implements Comparator
    {
        /**
         * Sign multiplier for every comparison: 1 keeps ascending order, -1 reverses it.
         */
        private int m_dir;

        public DefaultComparator()
        {
            this(1);
        }

        public DefaultComparator(int pDir)
        {
            m_dir = pDir;
        }

        /**
         * Uses natural order when both objects are Comparable and toString order otherwise. With
         * m_dir of -1, a compareTo result of 3 becomes -3, so the pair is swapped.
         */
        @Override
        public int compare(Object pA, Object pB)
        {
            if ((pA instanceof Comparable) && (pB instanceof Comparable))
            {
                return m_dir * ((Comparable)pA).compareTo((Comparable)pB);
            }
            return m_dir * pA.toString().compareTo(pB.toString());
        }
    }

    /**
     * This mutator and every list operation that follows throw, keeping the collection read-only.
     */
    @Override
    public boolean addAll (Collection c)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll (int index, Collection c)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object set (int index, Object element)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add (int index, Object element)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object remove (int index)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int indexOf (Object o)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int lastIndexOf (Object o)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListIterator listIterator ()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListIterator listIterator (int index)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public List subList (int fromIndex, int toIndex)
    {
        throw new UnsupportedOperationException();
    }


//--- field variables ---

    protected transient Set mNegativeCache = new HashSet();
    protected transient Class mEntityType = null;
    protected transient EntityStore mEntityStore;
    protected transient AbstractEntityDomain mEntityDomain;
    /**
     * Holds entities under keys in toCacheKey or getNotificationKey form. The instance also serves
     * as the monitor for getCachedEntities.
     */
    transient Cache mCache;

    // private data
    private transient boolean shortURIEnabled;
}
