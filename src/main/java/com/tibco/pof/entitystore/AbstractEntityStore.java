package com.tibco.pof.entitystore;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityHome;
import com.tibco.pof.entity.EntityIterator;
import com.tibco.pof.entity.EntityListener;
import com.tibco.pof.entity.EntityListenerManager;
import com.tibco.pof.entity.EntityLock;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.impl.DomainConfigImpl;
import com.tibco.pof.entity.impl.EntityLockImpl;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entity.impl.InternalMutableDomain;
import com.tibco.pof.entity.impl.NotifiableCache;
import com.tibco.pof.entity.impl.TransientPropertiesFactory;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.instrument.InstrumentCollectionFactory;
import com.tibco.pof.instrument.TimeInstrument;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.pof.log.Logger;
import com.tibco.pof.notification.CreateNotification;
import com.tibco.pof.notification.DeleteEntityNotification;
import com.tibco.pof.notification.DeleteNotification;
import com.tibco.pof.notification.EntityNotification;
import com.tibco.pof.notification.Notification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.TransactionNotificationListener;
import com.tibco.pof.notification.UpdateNotification;
import com.tibco.pof.util.MultipleReaderWriterMonitorWPTA;
import com.tibco.pof.util.PatternMatcher;
import com.tibco.pof.util.ReaderWriterMonitor;
import com.tibco.pof.util.SystemEnvironment;
import com.tibco.sdk.tools.MTrace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.ConfigurationHelper;

/**
 * An implementation of some common methods to an EntityStore implementation.
 */
public abstract class AbstractEntityStore implements EntityStore {
    private interface NotifiableCacheWalkHandler {
        public void walk( Notification notification, NotifiableCache cache, boolean local);
    }

    private final static String CACHE_NAME_SEPARATOR = "$"; //$NON-NLS-1$

    protected static transient Timer m_scheduler = null;
    private transient AuthenticationContext authenticationContext = null;
    protected transient Properties mProperties = null;

    private transient Map entityListenersByURI = new HashMap(2048);
    private transient Map entityTypeListeners = new HashMap();

    protected transient AtomicTransactionNotifier mTransactionNotifier = null;

    protected Map mNameToClassMappings = new HashMap(254);

    /**
     * This prefix will be prefix the repo server name for all the entity store instances that are used for 
     * the authorization basis.
     */
    public final static String AUTH_REPO_INSTANCE_PREFIX = "AUTH_"; //$NON-NLS-1$


    private ClassLoader classLoader = null;

    protected boolean mUseShortURI = false;

    private Cache defaultCache = null;

    private ReaderWriterMonitor monitor = new MultipleReaderWriterMonitorWPTA();

    public static synchronized void destroyBackgroundThreads() {
        if (m_scheduler != null) {
            m_scheduler.cancel();
            m_scheduler = null;
        }
    }

    private static byte [] localAddress;

    /**
     * On start up, get the local host address. This address is used to make
     * all of the id's generated for the entity store.
     */
    static {
        try {
            localAddress = InetAddress.getLocalHost().getAddress();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e.toString());
        }        
    }

    /**
     * Check and update the address periodically.
     */
    static class AddressEventHandler extends TimerTask {
        public void run() {
            try {
                byte [] newAddress = InetAddress.getLocalHost().getAddress();
                // Only replaced when the address changed; IDs made before and after a change
                // differ in their suffix.
                if (!Arrays.equals(AbstractEntityStore.localAddress, newAddress)) {
                    AbstractEntityStore.localAddress = newAddress;
                }
            } catch (UnknownHostException e) {
                Logger.getLogger().debug("errorRole","AddressEventHandler", Logger.getExceptionStackTrace(e), null); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }   
    }

    public AtomicTransactionNotifier getTransactionNotifier() {
        return mTransactionNotifier;
    }

    public int getCurrentSchemaVersionNumber() {
        throw new UnsupportedOperationException();
    }

    public void setCurrentSchemaVersionNumber(int schemaVersionNumber) {
        throw new UnsupportedOperationException();
    }

    /**
     * Delete notifications reach application listeners here, before caches are updated, so the
     * deleted entity can still be loaded; other kinds are sent later by callApplicationCaches.
     */
    public void callCaches(TransactionNotification tNote) {  
        boolean local = tNote.isLocal();
        List notifications = tNote.getNotifications();
        int numNotifications = notifications.size();
        try {
            // The write side of the monitor is held across both passes so readers never see caches
            // half updated for a transaction.
            monitor.startWriting();
            
            for (int i=0; i < numNotifications; i++) {
                Notification note = (Notification) notifications.get(i);
                if (note instanceof DeleteEntityNotification) {
                    notifyApplicationListeners((EntityNotification) note, local);
                } 
            }

            if (getLogger().isRoleActive("debugRole"))  { //$NON-NLS-1$
                getLogger().debug("debugRole", getLogCategory(), "Update the caches in the transaction.", null); //$NON-NLS-1$ //$NON-NLS-2$
            }            
            UpdateCachesHandler walkHandler = new UpdateCachesHandler(tNote);
            // A failure for one notification is logged and the loop goes on, so one bad entity
            // does not stop the other caches from being updated.
            for (int i=0; i < numNotifications; i++) {
                Notification note = (Notification) notifications.get(i);
                try {
                    if (note instanceof EntityNotification) {
                        walkNotifiableCaches((EntityNotification) note, walkHandler, local);                        
                    }
                } catch (Throwable t) {
                    getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(t), null); //$NON-NLS-1$
                }
            }
        } finally {
            monitor.stopWriting();
        }
    }
    
    /**
     * Updates the application specific callbacks.
     */
    public void callApplicationCaches(TransactionNotification tNote) {  
        boolean local = tNote.isLocal();
        List notifications = tNote.getNotifications();
        int numNotifications = notifications.size();

        for (int i=0; i < numNotifications; i++) {
            Notification note = (Notification) notifications.get(i);
            if (note instanceof EntityNotification) {
                // Deletes are skipped here because callCaches already sent them.
                if (!(note instanceof DeleteEntityNotification)) {
                    notifyApplicationListeners((EntityNotification) note, local);                        
                }
            }
        }
        
        Iterator listeners = EntityListenerManager.getTransactionNotificationListeners();
        while(listeners.hasNext()) {
            TransactionNotificationListener listener = null;
            try {
                listener = (TransactionNotificationListener) listeners.next();
                if (getLogger().isRoleActive("debugRole")) { //$NON-NLS-1$
                    getLogger().debug("debugRole", getLogCategory(), "Begin notify application transaction notification listener: " + listener, null); //$NON-NLS-1$ //$NON-NLS-2$
                }
                listener.onTransactionNotification(tNote);
            } catch (Throwable t) {
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(t), null); //$NON-NLS-1$
            } finally {
                if (getLogger().isRoleActive("debugRole")) { //$NON-NLS-1$
                    getLogger().debug("debugRole", getLogCategory(), "End notify application transaction notification listener: " + listener, null); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        // Transient properties of deleted entities are removed only after all listeners have run,
        // so listeners can still read them.
        for (int i=0; i < numNotifications; i++) {
            Notification note = (Notification) notifications.get(i);
            if (note instanceof DeleteEntityNotification) {
                TransientPropertiesFactory.removeTransientProperties(note.getRelativeURI());                    
            }
        }
    }
    
    private void notifyApplicationListeners(EntityNotification note, boolean local) {
        try {
            Iterator listeners = EntityListenerManager.getEntityListeners(note.getEntityType());
            if (listeners != null) {
                
                if (listeners.hasNext() && getLogger().isRoleActive("debugRole"))  { //$NON-NLS-1$
                    getLogger().debug("debugRole", getLogCategory(), "Attempting to notify application listeners for entity " + note.getRelativeURI(), null); //$NON-NLS-1$ //$NON-NLS-2$
                }                    
                while(listeners.hasNext()) {
                    try {
                        EntityListener listener = (EntityListener) listeners.next();
                                
                        // load the entity before checking whether it is loaded
                        note.getEntity();
                        if (!note.isEntityLoaded()) {
                            continue;
                        } else {                            
                            try {
                                callEntityListener(listener, note, local);
                            } catch (Throwable t) {
                                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(t), null); //$NON-NLS-1$
                            }
                        }
                    } catch (ClassNotFoundException cnfe) {
                        getLogger().debug("debugRole", getLogCategory(), "notifyApplicationListeners: Class not found for URI: " + note.getRelativeURI(), null); //$NON-NLS-1$ //$NON-NLS-2$
                    } catch (IOException ioex) {
                        getLogger().debug("warnRole", getLogCategory(), "Notification warning: " + ioex.toString(), null); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
        } catch (ClassNotFoundException cnfe) {
            getLogger().debug("debugRole", getLogCategory(), "notifyApplicationListeners: Class not found for URI: " + note.getRelativeURI(), null); //$NON-NLS-1$ //$NON-NLS-2$
        }        
    }

    /**
     * One handler is shared across all notifications of a transaction, so each cache gets the
     * whole transaction once even if it is registered under several keys.
     */
    public class UpdateCachesHandler implements NotifiableCacheWalkHandler {
        public UpdateCachesHandler(TransactionNotification notice) {
            notification = notice;
        }
        private TransactionNotification notification;
        
        /**
         * Keep a list of all the previously walked caches. This prevents a cache from 
         * being called twice.
         */
        private Set walkedCaches = new HashSet();
        public void walk( Notification note, NotifiableCache cache, boolean local) {
            if (walkedCaches.contains(cache)) {
                return;
            }
            walkedCaches.add(cache);
            cache.onTransactionNotification(notification);
        }
    }

    /**
     * Generic implementation to clear and get the list of caches
     * @param cache map from key to a list of weak references to caches
     * @param entityTypeListeners the key whose caches are walked
     * @param note the notification passed to the handler
     * @param walkHandler the handler called for each live cache
     * @param local whether the notification is local
     */
    private void walkNotifiableCaches(Map cache, Object entityTypeListeners, EntityNotification note, NotifiableCacheWalkHandler walkHandler, boolean local) {
        List caches = null;

        // Dead weak references are pruned under the map's lock, and live caches are copied out so
        // the handlers below run without holding that lock.
        synchronized (cache) {
            List holder = (ArrayList) cache.get(entityTypeListeners);
            if (holder != null) {
                caches = new ArrayList(holder.size());
                Iterator iterator = holder.iterator();
                while (iterator.hasNext()) {
                    Object weakRef = ((WeakReference) iterator.next());
                    Object ref = ((WeakReference) weakRef).get();
                    if (ref == null) {
                        iterator.remove();
                    } else {
                        // get an unreferenced list of the entity listeners
                        caches.add(ref);
                    }
                }
                // An emptied list is dropped so keys for collected caches do not accumulate in the
                // map.
                if (holder.size() == 0) {
                    cache.remove(entityTypeListeners);
                }
            }
        }

        // call all the entity listeners, for each of those registered
        if (caches != null)
        {
            NotifiableCache tempCache = null; 
            for (int i=0;i<caches.size();i++) {
                tempCache = (NotifiableCache) caches.get(i);
                walkHandler.walk(note, tempCache, local);
            }
        }        
    }

    /**
     * Walk all the caches associated with a given entity notification. Note
     * the same cache could be walked twice, since it can be registered for
     * both an entity type and a specific entity.
     */
    private void walkNotifiableCaches(EntityNotification note, NotifiableCacheWalkHandler walkHandler, boolean local) {

        try {
            walkNotifiableCaches(entityTypeListeners, note.getEntityType(), note, walkHandler, local);
        } catch (ClassNotFoundException cnfe) {
            getLogger().debug("debugRole", getLogCategory(), "walkNotifiableCaches: Class not found for URI: " + note.getRelativeURI(), null); //$NON-NLS-1$ //$NON-NLS-2$
        }

        walkNotifiableCaches(entityListenersByURI, note.getRelativeURI(), note, walkHandler, local);        
    }

    protected void callEntityListener(EntityListener eListener, EntityNotification note, boolean local) {
        if (getLogger().isRoleActive("debugRole"))  { //$NON-NLS-1$
            getLogger().debug("debugRole", getLogCategory(), "Calling listener " + eListener.toString() + " for entity " + note.getRelativeURI(), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        try {
            Entity entity = null;
            // A deleted entity may not be loadable any more, so it is only used if already loaded;
            // otherwise the listener is not called.
            if (note instanceof DeleteEntityNotification) {
                if (note.isEntityLoaded()) {
                    entity = note.getEntity();
                }
            } else {
                entity = note.getEntity();
            }

            if (entity == null) {
                if (getLogger().isRoleActive("debugRole"))  { //$NON-NLS-1$
                    getLogger().debug("debugRole", getLogCategory(), "Could not find entity associated with notification " + note, null); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else {
                if (note instanceof CreateNotification) {
                    eListener.onAdd(entity, local);
                } else if (note instanceof UpdateNotification) {
                    eListener.onChange(entity, local);
                } else if (note instanceof DeleteNotification) {                        
                    eListener.onRemove(entity, local);
                }
            }
        } catch (Throwable t) {
            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(t), null); //$NON-NLS-1$
        }
    }

    /**
     * Helper method for adding a cache; it is held by a weak reference.
     * @param cache map from key to a list of weak references to caches
     * @param key the key the cache is registered under
     * @param entityListener the cache to add
     */
    private void addEntityListenerHelper(Map cache, Object key, NotifiableCache entityListener) {
        if (entityListener == null) {
            throw new IllegalArgumentException("Cannot call EntityStore.addEntityListener will a null listener"); //$NON-NLS-1$
        }

        // The whole check-and-add runs under the map's lock so two threads cannot register the
        // same cache twice.
        synchronized(cache) {
            // only add the listener, if it isn't already there
            ArrayList temp = (ArrayList) cache.get(key);
            if (temp == null) {
                temp = new ArrayList(11);
                cache.put(key, temp);
            }

            Iterator list = temp.iterator();
            while ( list.hasNext()) {
                WeakReference weakRef = (WeakReference) list.next();
                Object listener = weakRef.get();
                
                // Identity comparison: an equal but distinct cache object is still registered
                // separately.
                if (listener == entityListener) {
                    // the listener is already added, return
                    return;
                } else if (null == listener) {
                    // there isn't a real listener at this location, remove
                    // the weak reference and keep looping
                    list.remove();
                }
            }

            // Held weakly, so registering a cache here does not keep it alive; it is dropped once
            // collected.
            temp.add(new WeakReference(entityListener));
        }
    }

    public void removeEntityListenerHelper(Map cache, Object key, NotifiableCache entityListener) {
        if (entityListener == null) {
            throw new IllegalArgumentException("Cannot call EntityStore.removeEntityListener will a null listener"); //$NON-NLS-1$
        }
        
        synchronized (cache) {
            ArrayList temp = (ArrayList) cache.get(key);
            if (temp == null) {
                return;
            }

            int size = temp.size();
            // Only the first matching reference is removed; since addEntityListenerHelper never
            // adds a duplicate, that is the only one.
            for (int i=0; i < size; i++) {
                WeakReference weakRef =(WeakReference) temp.get(i);
                 if (weakRef.get() == entityListener) {
                    temp.remove(i);
                    break;
                }
            }

            // The key is removed when its list becomes empty, matching the pruning in
            // walkNotifiableCaches.
            if (temp.size() == 0) {
                cache.remove(key);
            }             
        }
    }

    /**
     * Add a NotifiableCache to be called when an Entity of the given type changes.
     * @param type The Class object of the Entity we want to be notified about.
     *        This cannot be null.
     * @param entityListener The NotifiableCache that will be called if type of Entity
     *        changes. This cannot be null.
     */
    public void addEntityListener(Class type, NotifiableCache entityListener) {
        if (type == null) {
            throw new IllegalArgumentException("Cannot call EntityStore.addEntityListener will a null entityType"); //$NON-NLS-1$
        }
        addEntityListenerHelper(entityTypeListeners, type, entityListener);
    }
    
    /**
     * Remove a NotifiableCache that was added with addEntityListener(Class, NotifiableCache).
     * @param type The Class object of the Entity we want to be notified about.
     *        This cannot be null.
     * @param entityListener The NotifiableCache that will no longer be called if the type of this Entity
     *        changes. This cannot be null.
     */
    public void removeEntityListener(Class type, NotifiableCache entityListener) {
        if (type == null) {
            throw new IllegalArgumentException("Cannot call EntityStore.addEntityListener will a null entityType"); //$NON-NLS-1$
        }
        removeEntityListenerHelper(entityTypeListeners, type, entityListener);
    }
    
    /**
     * Add a NotifiableCache to be called when the given entity changes.
     * @param entity The Entity we want to be notified about. This cannot be null.
     * @param entityListener The NotifiableCache that will be called if the underlying data for the 
     *        Entity changes or is deleted. This cannot be null.
     */
    public void addEntityListener(Entity entity, NotifiableCache entityListener) {
        if (entity == null) {
            throw new IllegalArgumentException("Cannot call EntityStore.addEntityListener will a null entity"); //$NON-NLS-1$
        }
        
        addEntityListenerHelper(entityListenersByURI, entity.getURI(), entityListener);
    }
    
    /**
     * Remove a NotifiableCache that was added with addEntityListener(Entity, NotifiableCache).
     * @param entity The Entity we want to no longer be notified about. This cannot be null.
     * @param entityListener The NotifiableCache that will no longer be called if the underlying data changes.
     *        This cannot be null.
     */
    public void removeEntityListener(Entity entity, NotifiableCache entityListener) {
        if (entity == null) {
            throw new IllegalArgumentException("Cannot call EntityStore.removeEntityListener will a null entity"); //$NON-NLS-1$
        }
        removeEntityListenerHelper(entityListenersByURI, entity.getURI(), entityListener);
    }

    /**
     * Initialize this EntityStore.
     */
    public void init(Properties props, AuthenticationContext context, ClassLoader cl) {
        // Properties are stored before the null checks, so they stay set even when init throws.
        mProperties = props;
        
        if (context == null) {
            throw new IllegalArgumentException("A non-null AuthenticationContext must be specified."); //$NON-NLS-1$
        }
        if (context.getCredential() == null) {
            throw new IllegalArgumentException("A RetrievableCredential must be associated with the AuthenticationContext"); //$NON-NLS-1$
        }
        
        authenticationContext = context;
        classLoader = cl;
        if (classLoader == null) {
            classLoader = this.getClass().getClassLoader();
        }

        String domainName = props.getProperty("Domain",null); //$NON-NLS-1$
        String cacheFile = SystemEnvironment.getDomainHome() + "/ehcache_" + domainName + ".xml"; //$NON-NLS-1$ //$NON-NLS-2$
        File customEhcacheFile = new File(cacheFile);
        // The default configuration is tried first; the per-domain file under the domain home is
        // used only if that fails, and its absence turns the failure into an error.
        try {        
            // (first attempt) or use default
            try {                
                CacheManagerProvider.create();
            } catch (CacheException ce) {
                // (second attempt) try custom configuration
                if (!customEhcacheFile.exists()) {
                    throw new CacheException("Configuration file " + cacheFile + " does not exists",ce); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    CacheManagerProvider.create(cacheFile);
                }
            }
            // When the per-domain file exists its caches are added under "<instanceURI>$<name>",
            // so each store instance has its own names over shared cache objects.
            if (customEhcacheFile.exists()) {
                if (getLogger().isRoleActive("debugRole"))  { //$NON-NLS-1$
                    getLogger().debug("debugRole", getLogCategory(), "Loading cache configuration from " + cacheFile, null); //$NON-NLS-1$ //$NON-NLS-2$
                }
                Configuration newConfig = ConfigurationFactory.parseConfiguration(customEhcacheFile);
                newConfig = CacheManagerProvider.reconfig(newConfig);
                ConfigurationHelper configurationHelper = new ConfigurationHelper(CacheManagerProvider.getInstance(), newConfig);
                // initialize defaultCache
                defaultCache = (Cache) configurationHelper.createDefaultCache();
                // manually create caches
                Set caches = configurationHelper.createCaches(); 
                Iterator iterator = caches.iterator();
                while ( iterator.hasNext() ) {
                    Cache cache = (Cache) iterator.next();
                    String alias = cache.getName();
                    // create and add new aliased cache 
                    RenamedCache aliasCache = new RenamedCache(getInstanceURI() + CACHE_NAME_SEPARATOR + alias, cache);
                    CacheManagerProvider.getInstance().addCache(aliasCache);
                }                
            }

        } catch (Exception e) {
            // convert to general purpose runtime exception
            throw new EntityStoreException(getLogCategory(), e);
        }
        
        // Scheduling happens on every successful init, so each init adds another address task to
        // the shared timer.
        scheduleBackgroundTasks(this);        
    }
    
    /**
     * Synchronized on the class because the timer is static and shared by all stores.
     */
    private static synchronized void scheduleBackgroundTasks(EntityStore entityStore) {
        if (m_scheduler == null) {
            // A daemon timer, so it never keeps the JVM alive.
            m_scheduler = new Timer(true);
        }

        // Values of zero or less (the default is -1) turn off cache dumping; a non-numeric value
        // throws NumberFormatException.
        long dumpInterval = Long.parseLong(entityStore.getProperties().getProperty("CacheDumpInterval", "-1")); //$NON-NLS-1$ //$NON-NLS-2$
        if (dumpInterval > 0) {
            m_scheduler.schedule(new DumpTimerTask(entityStore), dumpInterval, dumpInterval);
        }
        // The local address is rechecked every 10 minutes (10*60*1000 = 600000 ms).
        m_scheduler.schedule(new AddressEventHandler(), 10*60*1000, 10*60*1000);
    }

    private static final class DumpTimerTask extends TimerTask {
        private EntityStore store;

        private DumpTimerTask(EntityStore store) {
            this.store = store;
        }

        public void run() {
            boolean dumpSize = Boolean.valueOf(store.getProperties().getProperty("CacheDumpSizeEnabled", "false")).booleanValue(); //$NON-NLS-1$ //$NON-NLS-2$
            try {
                String prefix = store.getInstanceURI();
                // don't forget to add the separator
                prefix += CACHE_NAME_SEPARATOR;
                String[] cacheNames = CacheManagerProvider.getInstance().getCacheNames();
                for (int i=0; i < cacheNames.length; i++) {
                    String cacheName = cacheNames[i];
                    // The separator is part of the prefix so that a store whose URI merely begins
                    // with another store's URI does not dump its caches.
                    if (cacheName.startsWith(prefix)) {
                        StringBuffer message = new StringBuffer();
                        Cache cache = CacheManagerProvider.getInstance().getCache(cacheName);
                        message.append(cache.toString());
                        if (dumpSize) {
                            // The last character of the cache text is replaced by the size and "
                            // ]"; short texts of two characters or fewer are left as they are.
                            if (message.length() > 2) { // make sure message will not be empty after modification
                                try {
                                    long inMemorySize = cache.calculateInMemorySize();
                                    message.delete(message.length()-1, message.length()); // remove the last char
                                    message.append("inMemorySize = "); //$NON-NLS-1$
                                    message.append(inMemorySize);
                                    message.append(" ]"); // add closing ']' char
                                } catch (CacheException ce) {
                                    store.getLogger().debug("errorRole", store.getLogCategory(), Logger.getExceptionStackTrace(ce), null); //$NON-NLS-1$
                                }
                            }
                        }
                        store.getLogger().debug("infoRole", store.getLogCategory(), message.toString(), null); //$NON-NLS-1$
                    }
                }
            } catch (Throwable t) {
                store.getLogger().debug("errorRole", store.getLogCategory(), Logger.getExceptionStackTrace(t), null); //$NON-NLS-1$
            }
        }
    }

    /**
     * Retrieve a specific cache defined within configuration file.
     * @param cacheName alias of cache to be retrieved
     * @return found cache, or a new cache under the alias based on the default cache if none is defined
     */
    public Cache getCache(String cacheName) {
        String fullCacheName = getInstanceURI() + CACHE_NAME_SEPARATOR + cacheName;        
        try {
            CacheManager instance = CacheManagerProvider.getInstance();
            // Locked on the manager so the lookup and add are atomic and two threads cannot add
            // the same name.
            synchronized(instance) {
                Cache cache = instance.getCache(fullCacheName);
                if (cache == null) {
                    // return default cache, wrapped within the needed alias
                    if (defaultCache == null) {
                        instance.addCache(fullCacheName);
                        cache = instance.getCache(fullCacheName);
                    } else {
                        cache = new RenamedCache(fullCacheName, defaultCache);
                        instance.addCache(cache);
                    }
                }     
                if (cache == null) {
                    throw new EntityStoreException("Missing cache for store " + getInstanceURI() + " entity type class name " + cacheName);  //$NON-NLS-1$//$NON-NLS-2$
                }
                return cache;
            }
        } catch (CacheException ce) {
            throw new EntityStoreException("Could not retrieve cache for store " + getInstanceURI() + " entity type class name " + cacheName, ce); //$NON-NLS-1$ //$NON-NLS-2$
        }        
    }   

    protected Class getDefaultTransactionNotifier() {
        return null;
    }
    
    protected void initTransactionNotifier() {
        try {
            String implName = getProperties().getProperty("NotifierImplementation"); //$NON-NLS-1$
    
            Class type  = getDefaultTransactionNotifier();
            // A configured class name overrides the subclass default; with neither, no notifier is
            // created.
            if (implName != null && implName.length() > 0) {
                type = getClassLoader().loadClass(implName);
            }
            if (type != null) {
                mTransactionNotifier = (AtomicTransactionNotifier) type.newInstance();            
                mTransactionNotifier.init(this);
            }
        } catch (Exception e) {
            // convert to general purpose runtime exception
            throw new EntityStoreException(getLogCategory(), e);
        }
    }

    /**
     * Returns the Properties object associated with this EntityStore. 
     * @return the Properties object associated with this EntityStore
     */ 
    public Properties getProperties() {
        return mProperties;
    }

    /**
     * Add the properties defined in the DomainConfig.
     * @param direct the given properties
     * @return a copy of the properties with the store type set
     * @throws IllegalArgumentException if the an unknown EntityStore type is set or the type does not match
     * with the current store
     */
    public Properties completeProperties(Properties direct) throws IllegalArgumentException {
        // ensure that the store type in the properties
        String storeType = direct.getProperty("EntityStoreImplementation"); //$NON-NLS-1$
        // A missing store type defaults to this class; a different one is rejected, so every
        // domain uses the same storage type as this one.
        if (null == storeType) {
            storeType = this.getClass().getName();
            direct.getProperty("EntityStoreImplementation"); //$NON-NLS-1$
        } else if (!storeType.equals(this.getClass().getName())) {
            throw new IllegalArgumentException("Can not create an AppDomain with a different storage type from the Admin domain");
        }

        // ensure that the store type is valid, otherwise throw an error
        try {
            // The type must be loadable by this store's class loader, so init must have run first.
            classLoader.loadClass(storeType);
        } catch (ClassNotFoundException cnf) {
            throw new IllegalArgumentException("Unknown EntityStore type: " + storeType);
        }
        
        // copy any of the other existing variables that are directed
        Properties realProperties = DomainConfigImpl.copyProperties(direct);
        String realStoreType = realProperties.getProperty("EntityStoreImplementation"); //$NON-NLS-1$
        // Only filled in if the copy lacks it; the given properties object is not changed.
        if (null == realStoreType) {
            realProperties.setProperty("EntityStoreImplementation", storeType); //$NON-NLS-1$
        }
        return realProperties;
    }
    
    public String generateID() {
        return generateGUID();
    }

    public static String generateGUID() {
        // Colons from UID are replaced with underscores, then each address byte is added as two
        // lowercase hex digits, e.g. byte 10 gives "0a".
        StringBuffer guid = new StringBuffer(new UID().toString().replace(':', '_')); 

        for (int i=0; i < localAddress.length; i++) {
            guid.append(Character.forDigit((localAddress[i] >> 4) & 0x0F, 16));
            guid.append(Character.forDigit(localAddress[i] & 0x0F, 16));
        }
        
        return guid.toString();
    }

    public RetrievableCredential getDefaultCredential() {
        return getDefaultCredential(getProperties());
    }

    /**
     * Assists in calling a PImpl method before the EntityStore has been completely
     * configured.
     */
    public static RetrievableCredential getDefaultCredential(Properties props) {
        try {
            String implClassName = props.getProperty("CredentialImplementation"); //$NON-NLS-1$
            if (implClassName == null || implClassName.length() == 0) {
                implClassName = PasswordCredential.class.getName();
            }

            String serializeCredential = props.getProperty("Credential"); //$NON-NLS-1$

            Class targetClass = Class.forName(implClassName);
            RetrievableCredential retVal = (RetrievableCredential) targetClass.newInstance();
            retVal.readString(serializeCredential);
            return retVal;
        } catch (Exception e) {
            // convert to general purpose runtime exception
            throw new EntityStoreException("EntityStore", e); //$NON-NLS-1$
        }
    }

    public AuthenticationContext getPropertiesAuthenticationContext() {
       return new UserContext(getProperties().getProperty("UserID"), getDefaultCredential()); //$NON-NLS-1$
    }

    /**
     * Returns the default AuthenticationContext that will be used if none is set on this EntityStore.
     */
    public AuthenticationContext getDefaultAuthenticationContext() {
        return authenticationContext;
    }

    /**
     * Returns the default UserContext that will be used if none is set on this EntityStore.
     */
    public UserContext getDefaultUserContext() {
        // Throws ClassCastException if the context given to init is not a UserContext.
        return (UserContext)getDefaultAuthenticationContext();
    }

    /**
     * Walks the stored children of the given factory, visiting each entity before its children.
     * Child EntityDomains are skipped.
     * @param walk
     * @param child
     * @param maxDepth the depth given to the starting entity
     */
    public void executeEntityStoreWalk(EntityStoreWalk walk, ChildFactory child, int maxDepth) {
    	walkChildren(walk, child, maxDepth, false, true, true);
    }

    /**
     * Like executeEntityStoreWalk, but walks only the cached children.
     */
    public void executeEntityCacheWalk(EntityStoreWalk walk, ChildFactory child, int maxDepth) {
    	walkChildren(walk, child, maxDepth, true, true, true);
    }

    /**
     * Starting at the entity, walk on the children starting at depth 0.
     */
    public void walkChildren(EntityStoreWalk walk, ChildFactory child, boolean cachedChildrenOnly, boolean visitIntermediateEntities, boolean childrenFirst) {
    	walkChildren(walk, child, 0, cachedChildrenOnly, visitIntermediateEntities, childrenFirst);
    }

    protected void walkChildren(EntityStoreWalk walk, ChildFactory child, int depth, boolean cachedChildrenOnly, boolean visitIntermediateEntities, boolean childrenFirst) {
		try {
		if (child == null) {
			return;
		}
		
		// With childrenFirst true, the parent is visited before its children; with
		// visitIntermediateEntities false, only the starting entity (depth 0) is visited here.
		if ((depth == 0 || visitIntermediateEntities) && childrenFirst && child instanceof Entity) {
	    	walk.executeEntityStoreWalk((Entity)child, depth);
	    }
		
		Iterator<?> classes1 = null, classes2 = null;
			try {
				if (cachedChildrenOnly) {
					Collection<Collection<Entity>> cachedChildren = new ArrayList<Collection<Entity>>();
					Collection<Entity> temp = child.getCachedChildren();
					// An empty or null cached-children collection adds nothing, so a factory with
					// no cached children yields no iterations.
					if (null != temp && !temp.isEmpty()) {
						cachedChildren.add(temp);
					}
					classes1 = cachedChildren.iterator();
				} else {
					classes2 = child.getChildrenClasses();
				}
				while ((classes1 != null && classes1.hasNext()) || (classes2 != null && classes2.hasNext())) {
					Iterator<?> entities = null;
					try {
						if (cachedChildrenOnly) {
							entities = ((Collection<?>) classes1.next()).iterator();
						} else {
							entities = child.getChildren((Class) classes2.next()).iterator();	
						}
						while (entities.hasNext()) {
							Entity next = (Entity) entities.next();
							// Child domains are never walked into, and when the parent is a domain
							// only children with no store parent are taken, so each entity is
							// reached from its own owner.
							if ((!(next instanceof EntityDomain)) && ((!(child instanceof EntityDomain)) || (next.getEntityStoreParent() == null))) {
								// With visitIntermediateEntities false, a non-root parent is
								// visited once per qualifying child, before that child's subtree
								// when childrenFirst is true.
								if (!visitIntermediateEntities && childrenFirst && child instanceof Entity) {
									walk.executeEntityStoreWalk((Entity)child, depth);
							    }
								if (next instanceof ChildFactory) {
									walkChildren(walk, (ChildFactory)next, depth+1, cachedChildrenOnly, visitIntermediateEntities, childrenFirst);
								}
								// Same rule as above but after the child's subtree, used when
								// childrenFirst is false.
								if (!visitIntermediateEntities && !childrenFirst && child instanceof Entity) {
									walk.executeEntityStoreWalk((Entity)child, depth);
							    }
							}
						}
					} finally {
						// Entity iterators are finalized even when the walk throws, so their
						// resources are released per class of children.
						if (entities != null && entities instanceof EntityIterator) {
							((EntityIterator) entities).finalize();
						} 
					}
				}
			} finally {
				// Only the class iterator needs this; classes1 wraps a local list of cached
				// collections.
				if (classes2 != null && classes2 instanceof EntityIterator) {
					((EntityIterator) classes2).finalize();
				}
			}
			
		// With childrenFirst false the parent is visited after all its children (post-order).
		if ((depth == 0 || visitIntermediateEntities) && !childrenFirst && child instanceof Entity) {
			walk.executeEntityStoreWalk((Entity)child, depth);
	    }
		} catch (Throwable t) {
			// Any throwable from the walk, including checked IOException or ClassNotFoundException
			// from the children, leaves this method unwrapped; callers see the original type.
			throw sneakyThrow(t);
		}
    }

    public Iterator searchEntityNames(Class entityType, String pattern, EntityDomain domain, int maxNum) throws EntityStoreException, SearchLimitException {
	    // maxNum is ignored; the full result is returned.
	    return searchEntityNames(entityType, pattern, domain); 
	}
    
	/**
	 * Generic implementation.
	 */
	public Iterator searchEntityNames(Class entityType, String pattern, EntityDomain domain) throws EntityStoreException {
	    if (entityType == null) {
	        throw new IllegalArgumentException("You must search on a specific entityType"); //$NON-NLS-1$
	    }
	    ArrayList retVal = new ArrayList();
	    EntityResultSet searchEntities = getEntityInputStreams(entityType, domain);
	    PatternMatcher matcher = new PatternMatcher(pattern);
	    while (searchEntities.next()) {
	        String name = null;
	        try {
	            name = searchEntities.getEntityInputStream().readString("mName"); //$NON-NLS-1$
	        } catch (IOException ioe) {
	            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(ioe), null); //$NON-NLS-1$
	            continue;
	        }
	        if (matcher.matches(name)) {
	            retVal.add(name);
	        }
	    }
	    return retVal.iterator();
	}

	public Iterator searchEntities(Class entityType, String pattern, EntityDomain domain, int maxNum) throws EntityStoreException, SearchLimitException {
	    return searchEntities(entityType, pattern, domain); 
	}
    
	/**
	 * Generic implementation.
	 */
	public Iterator searchEntities(Class entityType, String pattern, EntityDomain domain) throws EntityStoreException {
	    if (entityType == null) {
	        throw new IllegalArgumentException("You must search on a specific entityType"); //$NON-NLS-1$
	    }
	    ArrayList retVal = new ArrayList();
	    EntityResultSet searchEntities = getEntityInputStreams(entityType, domain);
	    PatternMatcher matcher = new PatternMatcher(pattern);
	    while (searchEntities.next()) {
	        String name = null;
            try {
                EntityInputStream input = searchEntities.getEntityInputStream();
                name = input.readString("mName"); //$NON-NLS-1$
                if (matcher.matches(name)) {
                    retVal.add(input.getEntity());
                }
            } catch (IOException ioe) {
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(ioe), null); //$NON-NLS-1$
            } catch (ClassNotFoundException cnfe) {
                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(cnfe), null); //$NON-NLS-1$
            }
	    }
	    return retVal.iterator();
	}
	

	public void destroy() {
	    // instance URI format: domain:user:classLoaderHash
	    String instanceURI = getInstanceURI();
	    String prefix = instanceURI + CACHE_NAME_SEPARATOR;
	    try {
            String[] cacheNames = CacheManagerProvider.getInstance().getCacheNames();            
            for (int i=0; i < cacheNames.length; i++) {
                String cacheName = cacheNames[i];
                // Removes both the name equal to the instance URI and all "<instanceURI>$..."
                // caches added by this store.
                if (cacheName.equals(instanceURI) || cacheName.startsWith(prefix)) {
    	            CacheManagerProvider.getInstance().removeCache(cacheName);
    	        }
            }
        } catch (CacheException ce) {
            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(ce), null); //$NON-NLS-1$
        }        
        	    
		if (mTransactionNotifier != null) {
		    mTransactionNotifier.finalize();
		    mTransactionNotifier = null;
		}
	}

	/**
	 * To make sure that reset is in sync with the originaly instantiated items,
	 * do a complete destroy/EntityStoreManager.clearEntityStoreProperties first
	 * and then do a set of instantiations based on the servers original properties 
	 * object.
	 */
	public void reset() {
		String relativePath = getProperties().getProperty("RelativePath");  //$NON-NLS-1$
		getLogger().debug("debugRole", getLogCategory(), "Begin reset entity store with path " + relativePath, null); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The order matters: caches are cleared and cached properties dropped before reloading, so
		// the new store is built from fresh properties.
		destroy();		
		EntityStoreManager.clearEntityStoreProperties();		
		try {
			mProperties = EntityStoreManager.getEntityStoreProperties(relativePath);
		} catch (IOException e) {
			// convert to general purpose runtime exception
	    	throw new EntityStoreException(getLogCategory(), e);
		}

		// get a new copy of the entity store from the newly created 
		// infrastructure provided in the previous properties
		EntityStoreManager.getEntityStore(getProperties());
		getLogger().debug("debugRole", getLogCategory(), "End reset entity store with path " + relativePath, null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public EntityLock acquireLock(Entity entity, MutableDomain domain)
		throws EntityLockedException {		

		String uri = UriFactory.getRelativeURI(domain, null, com.tibco.pof.entity.EntityLock.class, entity.getID());
		EntityLockImpl lock = null;
		try {
			lock = (EntityLockImpl)domain.getChildByURI(uri);
		} catch (ClassCastException cce) {
			// a new lock will be created below
		}
		// A lock held by another session is an error; a lock held by this session is returned as
		// is without being renewed.
		if (lock != null && lock.getSessionID() != null) {
			if ( !(lock.getSessionID().equals(((InternalMutableDomain)domain).getSessionID()) ) ) {			
				throw new EntityLockedException(entity, lock, domain);
			}
		} else {
			/*
			 * If there is no lock a new lock will be created.
			 */
			lock = (EntityLockImpl)domain.addChild(EntityLockImpl.class, entity.getID());
			setLockAttributes(lock, entity, domain);
		}
			
		return lock;
	}

	protected void setLockAttributes(EntityLockImpl lock, Entity entity, MutableDomain domain) {
		lock.setUserName(domain.getDefaultAuthenticationContext().getUserName());
		lock.setLockTime(System.currentTimeMillis());
		lock.setSessionID( ((InternalMutableDomain)domain).getSessionID());

		String classString = ((InternalEntity)entity).toStringInstance();
		// Drops the first and last characters of the string form, e.g. "[Foo 12]" becomes "Foo
		// 12".
		classString = classString.substring(1, classString.length() - 1);
		lock.setLockedEntityDescription(classString);

		if (getLogger().isRoleActive("debugRole")) { //$NON-NLS-1$
			/*
			 * Record where the lock was taken, truncated to 500 characters.
			 */
			String stackTrace = Logger.getExceptionStackTrace(new Exception());
			// The stack trace is kept only with debug on and cut to its first 500 characters.
			if (stackTrace.length() > 500) {
				stackTrace = stackTrace.substring(0, 500);
			}
			lock.setLockedFrom(stackTrace);
		}			
	}

	public EntityLock retrieveLock(Entity entity, EntityDomain domain) {
		String relativeURI = UriFactory.getRelativeURI(domain, null, com.tibco.pof.entity.EntityLock.class, entity.getID());
		// The cached copy is dropped first so the lock is read from the store, not from a stale
		// cache.
		if (domain instanceof MutableDomain) {
			((InternalMutableDomain)domain).removeFromCache(relativeURI);
		}
		// Just a normal retrieve for the lock no locking involved.
		EntityInputStream input;
		try {
			input = getEntityInputStreamByURI(relativeURI, domain);
			if (input == null) {
				return null;
			}
    		return (EntityLock)input.getEntity();
		} catch (ClassNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
	
	public String retrieveLockHolder(Entity entity, EntityDomain domain) {
		/*
		 * Retrieve the lock and return only its user name.
		 */
		String retVal = null;
		com.tibco.pof.entity.EntityLock lock = retrieveLock(entity, domain);
		if (lock != null) {
			retVal = lock.getUserName();
		}
		return retVal;	
	}

	public void releaseLock(Entity entity, MutableDomain domain, boolean override)
		throws EntityLockedException {

		AuthenticationContext context = domain.getDefaultAuthenticationContext();
		String userName = context == null ? null : context.getUserName(); 
		if (context == null || userName == null) {
			throw new IllegalArgumentException(
				"Cannot call EntityStore.releaseLock on a transaction without a user name specified in the UserContext");
		}

		EntityLockImpl lock = (EntityLockImpl)retrieveLock(entity, domain);
		if (lock != null) {
			// Without override only the same holder may release; with override a lock is released
			// for anyone and a missing lock is not an error.
			if (!override && !((InternalMutableDomain)domain).isSameLockHolder(lock)) {
				throw new EntityLockedException(entity, lock, userName);				
			}
			// The lock is only marked; it is removed when the domain's transaction is committed.
			lock.markForDeletion();
		} else {
			if (!override) {
				getLogger().trace("POF-12055", //$NON-NLS-1$
					null, new Object [] { ((InternalEntity)entity).toStringInstance() });
				throw new EntityLockedException(entity);
			}
		}
	}

	public InputStream getInputStream(String tableName) throws IOException {
		throw new UnsupportedOperationException("EntityStore.getInputStream not supported"); //$NON-NLS-1$
	}

	protected static boolean getKeyByNameForEntityType(Class type) throws Exception {
	    boolean retVal = KeyByName.class.isAssignableFrom(type);
		return retVal;
	}

	public boolean validEntityInputStream(EntityInputStream input, List keyNames, List argTypes, List argValues) throws IOException {
		// Any null list means no filtering, and every stream matches.
		if (keyNames == null || argTypes == null || argValues == null) {
			return true;
		}
		if (keyNames.size() != argTypes.size() || argTypes.size() != argValues.size()) {
			throw new IllegalArgumentException("Miss match sizes for validEntityInputStream arguments."); //$NON-NLS-1$
		}		
		for (int i=0; i < keyNames.size(); i++) {
			
			String attribute = (String) keyNames.get(i);
			Class type = (Class) argTypes.get(i);
			// Only int, long and String keys are supported; values must be Integer, Long and
			// String.
			if (type == int.class) {
				int intTemp = input.readInt(attribute);
				if (intTemp != ((Integer) argValues.get(i)).intValue()) {
					return false;
				}
			} else if (type == long.class) {
				long longTemp = input.readLong(attribute);
				if (longTemp != ((Long) argValues.get(i)).longValue()) {
					return false;
				}
			} else if (String.class.isAssignableFrom(type)) {
				String expectedValue = (String)argValues.get(i);
				String storedValue = input.readString(attribute);
				// Two nulls match; one null, or two unequal strings, fail.
				if ((expectedValue != null || storedValue != null) && (
						(expectedValue != null && storedValue == null) || 
						(expectedValue == null && storedValue != null) ||
						(!expectedValue.equals(storedValue)))) {
					return false;
				}
			} else {
				throw new IllegalArgumentException("Unrecognized class in validEntityInputStream: " + type.getName());
			}
		}

		return true;
	}
	
	public void uninstall(AuthenticationContext authContext, EntityDomain topDomain) {
	}
	
	/**
	 * Traces the audit information for a notification.
	 */
	public void audit(String domainName, AuthenticationContext context, Notification transaction) {
		MTrace logger = getLogger();
		if (logger == null) {
			return;
		}
		String firstPart = ""; //$NON-NLS-1$
		if (context != null && context.getUserName() != null) {
			firstPart = context.getUserName();
		}
		// A null or nameless context is traced with an empty user name.
		logger.trace("POF-12065", null, new Object [] { firstPart, transaction.toString() }); //$NON-NLS-1$
	}

    public String toString() {
    	/*
		 * The domain name is used as the string form of the store.
		 */
    	return getProperties().getProperty("Domain"); //$NON-NLS-1$
    }

	public com.tibco.sdk.tools.MTrace getLogger() {
		return Logger.getLogger();
	}

	public void setMonitor(String instanceURI) {
	}

	public ReaderWriterMonitor getMonitor(String instanceURI) {
	    return monitor;
	}

	public String getInstanceURI() {
	    return getInstanceURI2(getProperties(), authenticationContext, getClassLoader());
	}
	
	public String getInstanceURI(Properties props, AuthenticationContext context) {
		return getInstanceURI2(props, context, getClassLoader());
	}

	/**
	 * Throws NullPointerException if the context is null, e.g. before init.
	 */
	static String getInstanceURI2(Properties props, AuthenticationContext context, ClassLoader target) {
		return buildInstanceURI(props, context.getUserName(), target);
	}
	
	/**
	 * Constructs an instance URI from the entity store properties alone. 
	 * 
	 * @param props the entity store properties
	 * @return the instance URI for these properties
	 */
	static String getInstanceURI2(Properties props) {
		// Uses this class's loader, which may differ from the store's loader, so the URI can
		// differ from getInstanceURI() of a store given another loader.
		return buildInstanceURI(props, props.getProperty("UserID"), AbstractEntityStore.class.getClassLoader());
	}
	
	/**
	 * Constructs the instanceURI from the supplied intance properties
	 *  
	 * @param props the entity store properties
	 * @param username the user name to use
	 * @param target the target classloader
	 * @return the instance URI for this properties, username, classloader tuple
	 */
	private static String buildInstanceURI(Properties props, String username, ClassLoader target) {
	    String domain = props.getProperty("Domain");
	    
	    // The buffer size is only a hint; the class loader hash is appended after it. Example:
	    // "D1:admin:12345"; a null user name appends "null".
	    StringBuffer retVal = new StringBuffer(domain.length() + 1 + ( (username == null) ? 0 : username.length()) );
	    retVal.append(domain);
 	    retVal.append(':');
	    retVal.append(username);
	    retVal.append(':');
	    retVal.append(target.hashCode());
	    return retVal.toString();
	}
	
    public EntityInputStream getEntityInputStreamByURI(String uri, EntityDomain domain)
        throws EntityStoreException, ClassNotFoundException {

        Class type = UriFactory.getEntityType(getClassLoader(), uri);
        String specialKey = UriFactory.getEntityKey(getClassLoader(), uri);
        boolean keyByName = KeyByName.class.isAssignableFrom(type);
        if (keyByName) {
            return getEntityInputStreamByName(type, specialKey, domain);
        } else {
            return getEntityInputStreamByID(type, specialKey, domain);
        }
    }

    public Iterator getEntityTypes(EntityDomain domain) {
        Collection homes = domain.getEntityHomes();
        ArrayList retVal = new ArrayList(homes.size());
        Iterator iterator = homes.iterator();
        while (iterator.hasNext()) {
            EntityHome home = (EntityHome) iterator.next();
            retVal.add(home.getEntityHomeClass());
        }
        return retVal.iterator();
    }
	
    /**
     * Returns the max number of characters in a String.  The value
     * may vary depending on the EntityStore.
     * @return the maximum number of characters.  -1 means "no fixed limit".
     */
    public int getMaxStringLength() {
        return -1;
    }
	
	/**
	 * Waits until the transaction notifier reports the given commit number.
	 */
	public boolean waitForNotificationOfCommit(int commitNumber, int waitTimeInMilliseconds, EntityDomain lockedDomain) {
		// Zero means the default wait of 30000 ms.
		if (waitTimeInMilliseconds == 0) {
			waitTimeInMilliseconds = 30000;
		}
		boolean retVal = false;
		TimeTracker collector = null;
		TimeInstrument collection = InstrumentCollectionFactory.getInstrumentCollection().getTimeInstrument("INTERVAL_WAIT_FOR_COMMIT"); //$NON-NLS-1$
		try {
			if (getLogger().isRoleActive("debugRole")) { //$NON-NLS-1$
				getLogger().debug("debugRole", getLogCategory(), "Wait " + waitTimeInMilliseconds + "ms for commitNumber " + commitNumber + " for " + lockedDomain, null); //$NON-NLS-1$ //$NON-NLS-2$
			}
			collector = collection.start(lockedDomain.getName() + ":" + commitNumber); //$NON-NLS-1$
		    // Throws NullPointerException when no notifier was set up by initTransactionNotifier.
		    retVal = getTransactionNotifier().waitForNotificationOfCommit(commitNumber, waitTimeInMilliseconds, lockedDomain);
		} finally {
			if (collector != null) {
				collector.stop();			
			} 
			if (getLogger().isRoleActive("debugRole")) { //$NON-NLS-1$
				if (retVal) {
					getLogger().debug("debugRole", getLogCategory(), "Found commit number " + commitNumber, null); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					getLogger().debug("debugRole", getLogCategory(), "Failed to find commit number " + commitNumber, null); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return retVal;
	}
	
    /**
     * Returns the last commit number.  This can be used to take a snapshot of
     * the current state of an EntityStore.  If the EntityStore does not support
     * this method then it should return 0.
     */
    public int getLastCommitNumber() {
        return 0;
    }

    /**
     * Returns true if this EntityStore instance is used on the domain where all of the
     * authorization data (users, groups, roles, grants) reside.
     */
    public boolean isEntityStoreForAuthorizationDomain() {
        if (getProperties().getProperty("Domain").startsWith(AUTH_REPO_INSTANCE_PREFIX)) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    protected String getRepoServerName() {
        return getRepoServerName(getProperties());        
    }
    
    public static String getRepoServerName(Properties props) {
        String domain = props.getProperty("Domain"); //$NON-NLS-1$
        // "AUTH_X" gives "X"; other names are returned unchanged.
        if (domain.startsWith(AUTH_REPO_INSTANCE_PREFIX)) {
            return domain.substring(AUTH_REPO_INSTANCE_PREFIX.length());
        } else {
            return domain;
        }
    }
            
    public ClassLoader getClassLoader() {
        return classLoader;
    }
    
    public void setClassLoader(ClassLoader loader) {
    	if (null == loader) {
    		classLoader = getClass().getClassLoader();
    	} else {
    		classLoader = loader;
    	}
    }
    
    public Class getEntityType(String name) throws ClassNotFoundException {
        // Loaded classes are cached by name; the map is not synchronized.
        Class retVal = (Class) mNameToClassMappings.get(name);
        if (null == retVal) {
            retVal = classLoader.loadClass(name);
            mNameToClassMappings.put(name, retVal);
        }
        return retVal;
    }        
    
    public boolean useShortURI() {
        return mUseShortURI;
    }
    
    public EntityIterator getEntityURIs(Class classType, EntityDomain topDomain) {
    	EntityResultSet inputs = getEntityInputStreams(classType, topDomain);
    	return new UriEntityIterator(inputs);
    }

    public int getSize(Class classType, EntityDomain topDomain) {
    	int retVal = 0;
    	EntityResultSet set = getEntityInputStreams(classType, topDomain);
    	// Each row's stream is destroyed after counting, so counting does not keep rows open; rows
    	// that fail to destroy are still counted.
    	while (set.next()) {
    		try {
				set.getEntityInputStream().destroy();
			} catch (IOException e) {
				getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null); //$NON-NLS-1$
			}
    		retVal++;
    	}
    	return retVal;
    }

    /**
     * Rethrows the given throwable without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is rethrown as-is, checked or
        // not, and the caller's "throw" never completes normally.
        throw (T) thrown;
    }

}
