/*
 * Presents, as a read-only list, the entities of one class found at a set of URIs in a domain. The
 * first get, size or iterator call loads all entities and caches the list. For each store behind
 * those URIs, a cache object listens on that store and reloads the whole list when a transaction
 * notification names one of its short URIs. isEmpty can answer before any load by probing URIs one
 * at a time, and getBrokenURIs reports URIs that no longer resolve.
 */
package com.tibco.pof.entity;

import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.NotifiableCache;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.log.Logger;
import com.tibco.pof.notification.EntityNotification;
import com.tibco.pof.notification.Notification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.util.ReaderWriterMonitor;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SyncedList extends AbstractList
{
    /**
     * Null until the first load; volatile so a list assigned by one thread is seen by others, and
     * it is always replaced with a new list rather than changed in place.
     */
    private volatile List cachedEntities = null;
    /**
     * Kept in insertion order, duplicates included, so a URI added twice yields its entity twice
     * in the list.
     */
    private List syncedURIs = new ArrayList();
    private EntityDomain domain;
    private Class entityClass;
    /**
     * One cache per store URI; the null key stands for the domain's own store, which relative URIs
     * use.
     */
    private Map cacheByStoreURI = new HashMap(3);

    SyncedList(EntityDomain aDomain, Class aClass)
    {
        domain = aDomain;
        entityClass = aClass;
        domain.getChildren(entityClass);
    }

    public void addSyncedURI(String aURI)
    {
        syncedURIs.add(aURI);
        String storeURI = null;
        String relativeURI = aURI;

        // A fully qualified URI is split into its store part and its relative part; a relative URI
        // leaves storeURI null and so selects the domain's own store.
        if (UriFactory.isFullyQualifiedURI(aURI)) {
            storeURI = UriFactory.getEntityStoreURI(aURI);
            relativeURI = UriFactory.getRelativeURI(aURI);
        }

        EntityStore store = null;
        NotifiableCacheImpl cache = (NotifiableCacheImpl)cacheByStoreURI.get(storeURI);

        // Only a newly created cache looks up a store; an existing cache for the same store just
        // gains another short URI.
        if (cache == null) {
            cache = new NotifiableCacheImpl();
            if (storeURI == null) {
                store = ((AbstractEntityDomain)domain).getEntityStore();
            } else {
                EntityStoreConfiguration esc =
                    (EntityStoreConfiguration)domain.getEntityByURI(storeURI);

                // If no store configuration is found, store stays null and the new cache is
                // neither kept nor registered, so changes at this URI trigger no reload, though
                // the URI is still resolved on each load.
                if (esc != null) {
                    AbstractEntityDomain childDomain =
                        (AbstractEntityDomain)esc.getConfigDomain();

                    store = childDomain.getEntityStore();
                }
                else if (Logger.getLogger().isRoleActive("warnRole"))
                {
                    Logger.getLogger().debug("warnRole", "SyncedList", "Failed to find store for URI: " + aURI, null);
                }
            }
        }

        cache.addShortURI(relativeURI);

        // Storing the cache lets later URIs of the same store share it; for example two URIs in
        // store S end up with one listener watching both short URIs.
        if (store != null) {
            cacheByStoreURI.put(storeURI, cache);
            store.addEntityListener(entityClass, cache);
        }
    }

    /**
     * Never triggers a load; before the first load it answers an empty list.
     */
    public List getCachedEntities()
    {
        if (cachedEntities != null)
        {
            return cachedEntities;
        }
        else
        {
            return Collections.EMPTY_LIST;
        }
    }

    public Object get(int index)
    {
        // Reading the volatile field once into a local keeps the null check and the use on the
        // same list even if a notification swaps it meanwhile.
        List entities = cachedEntities;

        if (entities == null)
        {
           entities = loadEntities();
           cachedEntities = entities;
        }

        return entities.get(index);
    }

    public int size()
    {
        List entities = cachedEntities;

        if (entities == null)
        {
            entities = loadEntities();
            cachedEntities = entities;
        }

        return entities.size();
    }

    public boolean isEmpty()
    {
        // Before the first load, probing stops at the first URI that resolves instead of loading
        // every entity.
        if (cachedEntities == null)
        {
            return !anyEntityExists();
        }
        else
        {
            return super.isEmpty();
        }
    }

    public Iterator iterator()
    {
        List entities = cachedEntities;

        if (entities == null)
        {
           entities = loadEntities();
           cachedEntities = entities;
        }

        return entities.iterator();
    }

    private class NotifiableCacheImpl implements NotifiableCache
    {
        private Set shortURIs = new HashSet();

        private void addShortURI(String aURI)
        {
            shortURIs.add(UriFactory.getShortURI(aURI));
        }

        public void onTransactionNotification(TransactionNotification tn)
        {
            // Nothing is cached yet, so there is nothing to refresh; the next read loads current
            // entities.
            if (cachedEntities == null)
            {
                return;
            }
            int size = tn.getNotifications().size();
            for (int i=0; i <size; i++)
            {
                Notification notification = (Notification)tn.getNotifications().get(i);

                // reload the cached entities when one of the synced URIs changed
                if (notification instanceof EntityNotification &&
                    shortURIs.contains(((EntityNotification)notification).getShortRelativeURI()))
                {
                    // One matching notification is enough to reload every entity, and the break
                    // avoids reloading again for further matches in the same transaction.
                    cachedEntities = loadEntities();
                    break;
                }
            }
        }

        /**
         * Every cache reports the monitor of the domain's own entity store, including caches
         * registered on a child domain's store.
         */
        public ReaderWriterMonitor getMonitor()
        {
            return entityStoreMonitor();
        }
    }

    private ReaderWriterMonitor entityStoreMonitor()
    {
        return ((AbstractEntityDomain)domain).getEntityStore().getMonitor(null);
    }

    private boolean anyEntityExists()
    {
        for (int i=0; i<syncedURIs.size(); i++)
        {
            String uri = (String)syncedURIs.get(i);
            if (domain.getEntityByURI(uri, entityClass) != null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * URIs that do not resolve are skipped, so the list can be shorter than syncedURIs; three URIs
     * with one deleted entity give a list of two.
     */
    private List loadEntities()
    {
        List result = new ArrayList(syncedURIs.size());
        for (int i=0; i<syncedURIs.size(); i++) {
            String uri = (String)syncedURIs.get(i);
            Entity wo = domain.getEntityByURI(uri, entityClass);
            if (wo != null) {
                result.add(wo);
            }
        }
        return result;
    }

    /**
     * Answers null rather than an empty list when every URI resolves; otherwise the URIs that
     * failed, in insertion order.
     */
    List getBrokenURIs() {
        List result = null;
        for (int i=0; i<syncedURIs.size(); i++) {
            String uri = (String)syncedURIs.get(i);
            Entity wo = domain.getEntityByURI(uri, entityClass);
            if (wo == null) {
                if (result == null) {
                    result = new ArrayList();
                }
                result.add(uri);
            }
        }
        return result;
    }
}
