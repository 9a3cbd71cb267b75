package com.tibco.pof.entitystore;

import com.tibco.pof.admindomain.impl.AdminDomainImpl;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.authorization.impl.AuthDomainImpl;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.instrument.InstrumentCollectionFactory;
import com.tibco.pof.instrument.InstrumentContextFactory;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.pof.util.SystemEnvironment;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Retrieves instances of {@link EntityStore} and manages them.
 */
public class EntityStoreManager {

    /**
     * Identifies this manager as the component when wrapping failures in EntityStoreException.
     */
    private static final String componentName = "EntityStoreManager";

    public static final String PROPERTY_DOMAIN = "Domain";
    public static final String PROPERTY_DOMAIN_IMPLEMENTATION = "DomainImplementation";
    public static final String PROPERTY_MACHINE = "Machine";
    public static final String PROPERTY_ENTITY_STORE_IMPLEMENTATION = "EntityStoreImplementation";
    public static final String PROPERTY_USER_ID = "UserID";
    public static final String PROPERTY_CREDENTIAL = "Credential";
    public static final String PROPERTY_TIBCRYPT_CREDENTIAL = "TIBCryptCredential";
    public static final String PROPERTY_CREDENTIAL_IMPLEMENTATION = "CredentialImplementation";
    public static final String PROPERTY_SECURITY_ALGORITHM = "SecurityAlgorithm";
    public static final String PROPERTY_NOTIFIER_IMPLEMENTATION = "NotifierImplementation";
    public static final String PROPERTY_DISABLE_ADMINISTRATOR_CLEARING_LOCKS =
            "DisableAdministratorClearLocks";
    public static final String PROPERTY_FILE_ENCODING = "file.encoding";

    public static final String PROPERTY_RELATIVE_ENTITY_STORE_PATH = "RelativePath";
    public static final String PROPERTY_CACHE_DUMP_INTERVAL = "CacheDumpInterval";
    public static final String PROPERTY_CACHE_DUMP_SIZE_ENABLED = "CacheDumpSizeEnabled";
    public static final String PROPERTY_SYMMETRIC_KEY_ENABLED = "SymmetricKeyEnabled";
    
    public static final String MAX_DEPLOYMENT_REVISION = "MaxDeploymentRevision"; 

    /**
     * Keyed by relative path; only properties read for the current domain are cached here, and
     * access is guarded by the entityStoreCache lock rather than this map.
     */
    private static Map propertiesCache = new HashMap();

    /**
     * Keyed by instance URI; one authentication context is built per URI and reused.
     */
    private static Map authContextCache = new HashMap();

    /**
     * Keyed by instance URI; every access, including removal, holds this map's own lock.
     */
    private static Map entityStoreCache = new HashMap();
    /**
     * Keyed by EntityStore instance; a Hashtable, so single calls are synchronized but a get
     * followed by a put is not atomic.
     */
    private static Map readOnlyDomainCache = new Hashtable();

    /*
     * return a fully qualified path for the current domain from a given relative path
     */
    public static String getEntityStorePath(String relativePath) {
        // Joins with a plain "/" whatever the platform separator, e.g. home "/opt/d1" and
        // "conf.xml" give "/opt/d1/conf.xml".
        return SystemEnvironment.getDomainHome() + "/" + relativePath;
    }

    /*
     * return a fully qualified path for a given domain from a given relative path
     */
    public static String getEntityStorePath(String relativePath, String domain) {
        return SystemEnvironment.getDomainHome(domain) + "/" + relativePath;
    }

    /*
     * return a fully qualified path for a given domain and host from a given relative path
     */
    public static String getEntityStorePath(String relativePath, String domain, String host) {
        return SystemEnvironment.getDomainHome(domain, host) + "/" + relativePath;
    }

    public static void clearEntityStoreProperties() {
        // Locks on entityStoreCache because getEntityStoreProperties reads and fills
        // propertiesCache under that same lock.
        synchronized (entityStoreCache) {
            propertiesCache.clear();
        }
    }

    /**
     * reads the entity store specific properties locally (i.e., from the current domain).
     * 
     * @param relativePath - passed to {@link #getEntityStorePath(String, String)}
     */
    public static Properties getEntityStoreProperties(String relativePath) throws IOException {
        return getEntityStoreProperties(relativePath, null);
    }

    /**
     * reads the entity store specific properties from the given domain, or from the current
     * domain if none is given, optionally marking the repository URL for read-only access.
     * 
     * @param relativePath - passed to {@link #getEntityStorePath(String, String)}
     */
    public static Properties getEntityStoreProperties(String relativePath, String domain,
            boolean readOnly) throws IOException {
        Properties properties = getEntityStoreProperties(relativePath, domain);

        String url = properties.getProperty("TIB_REPO_URL");

        if (readOnly) {
            // Appends the read-only access type once only; a URL that already names a typeAccess,
            // or a missing URL, is left unchanged.
            if (url == null || url.indexOf(":typeAccess=") >= 0) {
                // leave as is
            } else {
                properties = (Properties) properties.clone();
                properties.setProperty("TIB_REPO_URL", url + ":typeAccess="
                        + "CLIENT_USAGE_READ_ONLY");
            }
        }
        return properties;
    }

    /**
     * reads the entity store specific properties from the given domain, or from the current
     * domain (cached) if none is given.
     * 
     * @param relativePath - passed to {@link #getEntityStorePath(String, String)}
     */
    public static Properties getEntityStoreProperties(String relativePath, String domain)
            throws IOException {

        Properties instance = null;

        // Only a null domain means the current domain, and only that case is served from or stored
        // in the cache; named domains are read from disk on every call.
        boolean cacheResults = domain == null;

        synchronized (entityStoreCache) {

            if (cacheResults) {

                instance = (Properties) propertiesCache.get(relativePath);

                // The domain name is resolved after the cache lookup so the path below points at
                // the current domain's home.
                domain = SystemEnvironment.getDomainName();
            }

            if (instance == null) {

                String fileName = getEntityStorePath(relativePath, domain);

                File f = new File(fileName);

                // A missing file fails fast with the full path in the message instead of a less
                // clear FileInputStream error.
                if (!f.exists())
                    throw new IOException("Configuration file " + fileName + " does not exist");

                FileInputStream is = new FileInputStream(f);

                instance = new Properties();

                instance.load(is);

                // The stream is not closed if load throws, so a malformed file leaves it open
                // until collected.
                is.close();

                // Records the relative path inside the properties so later callers can find which
                // file they came from.
                instance.setProperty(PROPERTY_RELATIVE_ENTITY_STORE_PATH, relativePath);

                if (cacheResults)

                    propertiesCache.put(relativePath, instance);
            }

        }
        return instance;
    }

    /**
     * Get authentication context (cached)
     */
    public static AuthenticationContext getAuthenticationContext(Properties props) {

        // The cache key comes only from the properties, so two property sets with the same URI
        // share one context whatever their credentials.
        String uri = AbstractEntityStore.getInstanceURI2(props);

        synchronized (authContextCache) {

            AuthenticationContext context = (AuthenticationContext) authContextCache.get(uri);

            if (context == null) {

                try {

                    String className = props
                            .getProperty(EntityStoreManager.PROPERTY_CREDENTIAL_IMPLEMENTATION);

                    // A missing or empty implementation name falls back to PasswordCredential.
                    if (className == null || className.length() == 0)
                        className = PasswordCredential.class.getName();

                    Object p = props.getProperty(EntityStoreManager.PROPERTY_CREDENTIAL);

                    // The class must have a public no-argument constructor and implement
                    // RetrievableCredential; any failure, including a bad cast, becomes an
                    // EntityStoreException.
                    RetrievableCredential cred = (RetrievableCredential) Class.forName(className)
                            .newInstance();

                    cred.readString((String) p);

                    context = new UserContext(props
                            .getProperty(EntityStoreManager.PROPERTY_USER_ID), cred);

                    // Cached for next time

                    authContextCache.put(uri, context);

                } catch (Exception e) {

                    // Nothing is cached on failure, so the next call tries again.
                    throw new EntityStoreException("EntityStore", e);
                }
            }

            return context;
        }

    }

    /**
     * Get the entity store specified by the entity store properties with system user authentication context.
     * 
     * @param props - e.g., retrieved from calling method {@link #getEntityStoreProperties(String)} 
     * with <code>relativePath == "configuration.xml"</code>
     * 
     * @see {@link #getEntityStoreProperties(String)} and {@link #getAuthenticationContext(Properties)}.
     */
    static EntityStore getEntityStore(Properties props) throws EntityStoreException {

        // Passes a null context so getOrCreateEntityStore builds one from the properties only when
        // a new store is actually created.
        return getOrCreateEntityStore(AbstractEntityStore.getInstanceURI2(props), props, null,
                EntityStoreManager.class.getClassLoader());
    }

    /**
     * Get the entity store specified by the entity store properties.
     * 
     * @param props - e.g., retrieved from calling method {@link #getEntityStoreProperties(String)} 
     * with <code>relativePath == "configuration.xml"</code>
     * 
     */
    public static EntityStore getEntityStore(Properties props, AuthenticationContext context)
            throws EntityStoreException {

        return getEntityStore(props, context, EntityStoreManager.class.getClassLoader());
    }

    /**
     * Get the entity store specified by the entity store properties.
     */
    public static EntityStore getEntityStore(Properties props, AuthenticationContext context,
            ClassLoader repositoryClassLoader) throws EntityStoreException {

        // The URI here also depends on the context and class loader, so the same properties can
        // yield different cached stores.
        return getOrCreateEntityStore(AbstractEntityStore.getInstanceURI2(props, context,
                repositoryClassLoader), props, context, repositoryClassLoader);
    }

    /**
     * Main method that creates and caches EntityStores 
     * 
     * @param uri - derived through different means before passing to this method 
     * 
     * @see {@link #getEntityStore(Properties)}
     * @see {@link #getEntityStore(Properties, AuthenticationContext)}
     * @see {@link #getEntityStore(Properties, AuthenticationContext, ClassLoader)}
     */
    private static EntityStore getOrCreateEntityStore(String uri, Properties props,
            AuthenticationContext authContext, ClassLoader repositoryClassLoader)
            throws EntityStoreException {

        // Creation and initialisation run while holding the cache lock, so slow store
        // initialisation blocks all other lookups and property reads.
        synchronized (entityStoreCache) {

            EntityStore instance = (EntityStore) entityStoreCache.get(uri);

            if (instance == null) {
                TimeTracker timeInstrument = null;
                try {
                    // The implementation class comes from the properties; a missing name or class
                    // fails before any instrumentation starts.
                    instance = (EntityStore) Class.forName(
                            props.getProperty(PROPERTY_ENTITY_STORE_IMPLEMENTATION)).newInstance();
                } catch (Exception e) {
                    throw new EntityStoreException(componentName, e);
                }

                try {
                    // Sets the instrument context to the configured user before timing starts, so
                    // the timing is tagged with that user.
                    InstrumentContextFactory.set(props.getProperty(PROPERTY_USER_ID));
                    timeInstrument = InstrumentCollectionFactory.getInstrumentCollection()
                            .getTimeInstrument("INTERVAL_INITIALIZE_ENTITY_STORE")
                            .start(uri);

                    if (authContext == null)
                        authContext = getAuthenticationContext(props);

                    instance.init(props, authContext, repositoryClassLoader);

                    // Only a store whose init returned normally is cached; one that failed is
                    // never seen by other callers.
                    entityStoreCache.put(uri, instance);
                } catch (RuntimeException e) {
                    // Checked exceptions cannot reach here because init declares none, so runtime
                    // exceptions and errors cover every failure.
                    instance.destroy(); // Clear resources and register as uninitialized
                    throw e;
                } catch (Error e) {
                    instance.destroy(); // Clear resources and register as uninitialized
                    throw e;
                } finally {
                    // The timer is stopped whether init succeeds or fails, but only if it was
                    // started.
                    if(timeInstrument != null)
                        timeInstrument.stop();
                }
            }

            return instance;
        }
    }

    /**
     * Clear all caches except for property cache
     */
    public static void clearCache() {

        synchronized (entityStoreCache) {

            // Copies the values so destroying domains cannot change the map being iterated.
            ArrayList stores = new ArrayList(entityStoreCache.values());

            Iterator it = stores.iterator();

            while (it.hasNext()) {

                EntityStore store = (EntityStore) it.next();
                
                // Uninitialised stores are skipped because getting a read-only domain for them
                // would try to create one.
                if(store.isInitialized()) {
                    EntityDomain domain = getReadOnlyEntityDomain(store);
                    domain.destroy();
                }
            }

            entityStoreCache.clear();
            authContextCache.clear();
        }

        // The auth cache is cleared again under its own lock, which is the lock
        // getAuthenticationContext uses.
        synchronized (authContextCache) {
            authContextCache.clear();
        }
        // Cleared last and outside both locks; the properties cache is left untouched.
        readOnlyDomainCache.clear();
    }

    /** 
     * Get the current schema version number for an entity store
     */
    public static int getSchemaVersionNumber(String relativePath) {

        try {
            // Reading the properties may throw IOException, which is reported as version 0; store
            // errors still propagate.
            EntityStore EntityStore = getEntityStore(getEntityStoreProperties(relativePath));

            return EntityStore.getCurrentSchemaVersionNumber();

        } catch (IOException e) {

            return 0;
        }
    }

    /**
     * Matches stores whose instance URI begins with the given name followed by ":", e.g. "repo"
     * matches "repo:x" but not "repo2:x".
     */
    public static void destroyReadOnlyEntityDomain(String instanceName) {
        
        String prefix = instanceName + ":";
        
        // Iterates over a copy because each destroy removes its entry from readOnlyDomainCache.
        ArrayList stores = new ArrayList(readOnlyDomainCache.keySet());

        Iterator it = stores.iterator();

        while (it.hasNext()) {
            EntityStore store = (EntityStore) it.next();
            if(store.getInstanceURI().startsWith(prefix)) {
                EntityDomain domain = (EntityDomain) readOnlyDomainCache.get(store);
                if (domain != null)
                    destroyReadOnlyEntityDomain(domain);
            }            
        }        
    }
    
    /**
     * @see {@link #getReadOnlyEntityDomain(EntityStore)}
     */
    public static void destroyReadOnlyEntityDomain(EntityDomain domain) {

        // Requires an AbstractEntityDomain; any other domain type causes a ClassCastException.
        EntityStore store = ((AbstractEntityDomain) domain).getEntityStore();

        // Removes the store from both caches before destroying it, so a later lookup creates a
        // fresh store and domain.
        readOnlyDomainCache.remove(store);
        
        String instanceURI = store.getInstanceURI();
                
        synchronized (entityStoreCache) {
            entityStoreCache.remove(instanceURI);
        }        
        
        store.destroy();
    }

    /**
     * return read-only domain instance
     */
    public static EntityDomain getReadOnlyEntityDomain(EntityDomain domain) {

        // A domain that is not mutable is returned as given, assumed to be read-only already.
        if (!(domain instanceof MutableDomain))
            return domain;

        return getReadOnlyEntityDomain(((AbstractEntityDomain) domain).getEntityStore());
    }

    /**
     * Get cached domain for a store or create instance of read-only domain if not found,
     * using default authentication context and default domain implementation (if specified in configuration properties)
     * 
     * @see {@link #getReadOnlyEntityDomain(String, AuthenticationContext, Class)}
     */
    public static EntityDomain getReadOnlyEntityDomain(EntityStore store) {

        EntityDomain domain = (EntityDomain) readOnlyDomainCache.get(store);

        // Uses the store's default context and no implementation class, so the class must come
        // from the store properties.
        if (domain == null)
            domain = getReadOnlyEntityDomain(store, store.getDefaultAuthenticationContext(), null);

        return domain;
    }

    /**
     * Get read-only domain from repository path, 
     * using provided authentication context and default domain implementation (if specified in configuration properties)
     */
    public static EntityDomain getReadOnlyEntityDomain(String relativePath,
            AuthenticationContext context, Class domainImplClass) {

        try {
            return getReadOnlyEntityDomain(getEntityStoreProperties(relativePath), context,
                    domainImplClass);
        } catch (IOException e) {
            throw new EntityStoreException(componentName, e);
        }
    }

    /**
     * Get read-only domain from repository path on a specific domain name, 
     * using provided authentication context and default domain implementation (if specified in configuration properties)
     * 
     * @param domain - if no domain specified, then use current domain
     */
    public static EntityDomain getReadOnlyEntityDomain(String relativePath,
            AuthenticationContext context, Class domainImplClass, String domain) {

        try {
            return getReadOnlyEntityDomain(getEntityStoreProperties(relativePath, domain), context,
                    domainImplClass);
        } catch (IOException e) {
            throw new EntityStoreException(componentName, e);
        }
    }

    /**
     * Get read-only domain from configuration properties, 
     * using provided authentication context and default domain implementation (if specified in configuration properties)
     * 
     * @see {@link #getEntityStoreProperties(String relativePath)}
     * @see {@link #getEntityStoreProperties(String relativePath, String domain)}
     * @see {@link EntityStoreManager#getReadOnlyEntityDomain(Properties, AuthenticationContext, Class, ClassLoader)}
     */
    public static EntityDomain getReadOnlyEntityDomain(Properties props,
            AuthenticationContext context, Class domainImplClass) {

        return getReadOnlyEntityDomain(props, context, domainImplClass, EntityStoreManager.class
                .getClassLoader());
    }

    /**
     * Get read-only domain from configuration properties, 
     * using provided authentication context and default domain implementation (if specified in configuration properties) 
     * and provided class loader for the entity store 
     */
    public static EntityDomain getReadOnlyEntityDomain(Properties props,
            AuthenticationContext context, Class domainImplClass, ClassLoader classLoader) {

        // A null context is replaced by the cached context for these properties before the store
        // is looked up.
        if (context == null)
            context = getAuthenticationContext(props);

        return getReadOnlyEntityDomain(getEntityStore(props, context, classLoader), context,
                domainImplClass);
    }

    /**
     * Get cached domain for a store or create instance of read-only domain if not found
     * using provided authentication context and default domain implementation (if specified in configuration properties)
     */
    public static EntityDomain getReadOnlyEntityDomain(EntityStore store,
            AuthenticationContext context, Class domainImplClass) {

        try {

            EntityDomain domain = (EntityDomain) readOnlyDomainCache.get(store);

            if (domain == null) {

                Object object = null;

                Properties p = store.getProperties();
                String domainClassName;
                // An explicitly passed class always wins over the configured class name.
                domainClassName = p.getProperty(PROPERTY_DOMAIN_IMPLEMENTATION);

                if ( domainImplClass == null && domainClassName != null) {
                    // Two well-known domain interfaces map directly to their implementation
                    // classes without class loading.
                    if (domainClassName
                            .equals("com.tibco.pof.admindomain.AdministrationDomain")) {
                        domainImplClass = AdminDomainImpl.class;
                    } else if (domainClassName.equals("com.tibco.pof.authorization.AuthorizationDomain")) {
                        domainImplClass = AuthDomainImpl.class;
                    } else {
                        try {
                            domainImplClass = Class.forName(domainClassName);
                        } catch (ClassNotFoundException e) {
                            throw new EntityStoreException(
                                    componentName,
                                    new UnsupportedOperationException(
                                            "Can't find class definition for domain of type: "
                                                    + domainClassName));
                        }
                    }
                }
                // Reached when no class was passed and none is configured; the message assumes
                // this follows destroying the domain.
                if (domainImplClass == null) {
                    throw new EntityStoreException(
                            componentName,
                            new UnsupportedOperationException(
                                    "Read-only domain has already been destroyed for the mutable domain"));
                }

                // The implementation must have a public constructor taking exactly an EntityStore
                // and an AuthenticationContext.
                Constructor constructor = domainImplClass.getConstructor(new Class[] {
                        EntityStore.class, AuthenticationContext.class });

                domain = (EntityDomain) constructor.newInstance(new Object[] { store, context });

                // The check and the put are separate calls with no lock, so two threads can each
                // build a domain and the later one stays cached.
                readOnlyDomainCache.put(store, domain);
            }
            return domain;
        } catch (NoSuchMethodException e) {
            throw new EntityStoreException(componentName, e);
        } catch (InstantiationException e) {
            throw new EntityStoreException(componentName, e);
        } catch (IllegalAccessException e) {
            throw new EntityStoreException(componentName, e);
        } catch (InvocationTargetException e) {
            try {
                // Calls getCause reflectively to reach what the constructor threw; an
                // EntityStoreException from it is rethrown unchanged, others are wrapped.
                Throwable tt = (Throwable) e.getClass().getDeclaredMethod("getCause", new Class[0])
                        .invoke(e);
                if (tt instanceof EntityStoreException)
                    throw (EntityStoreException) tt;
                else
                    throw new EntityStoreException(componentName, tt);
            } catch (NoSuchMethodException e1) {
                throw new EntityStoreException(componentName, e);
            } catch (IllegalAccessException e1) {
                throw new EntityStoreException(componentName, e);
            } catch (InvocationTargetException e1) {
                throw new EntityStoreException(componentName, e);
            }
        }
    }

    /**
     * Checks whether the entity store is installed, i.e. its current schema version number is
     * greater than zero.
     * 
     * @param relativePath - passed to {@link #getEntityStorePath(String, String)}
     */
    public static boolean isInstalled(String relativePath) throws ServerNotAvailableException {

        try {

            EntityStore entityStore = getEntityStore(getEntityStoreProperties(relativePath));

            // Any failure, including missing configuration or store errors, counts as not
            // installed.
            return (entityStore.getCurrentSchemaVersionNumber() > 0);

        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Checks whether the entity store is installed, optionally accessing the repository read-only.
     * 
     * @param relativePath - passed to {@link #getEntityStorePath(String, String)}
     */
    public static boolean isInstalled(String relativePath, boolean resourceAdapter) throws ServerNotAvailableException {

        try {

            // Only IOException is turned into false here; store failures propagate, unlike the
            // one-argument version.
            EntityStore entityStore = getEntityStore(getEntityStoreProperties(relativePath, null, resourceAdapter));

            return (entityStore.getCurrentSchemaVersionNumber() > 0);

        } catch (IOException e) {

            return false;
        }
    }

    /**
     * Uninstall the entity store if it is installed and destroy its read-only domain.
     * 
     * @param relativePath - passed to {@link #getEntityStorePath(String, String)}
     */
    public static void uninstall(String relativePath, AuthenticationContext context)
            throws IOException {

        // The installed check uses the system context store, while the uninstall uses the store
        // for the given context.
        if (EntityStoreManager.isInstalled(relativePath)) {
            
            EntityStore store = getEntityStore(getEntityStoreProperties(relativePath), context);

            EntityDomain domain = getReadOnlyEntityDomain(relativePath, context, null);

            store.uninstall(context, domain);

            // Destroys the domain only after the uninstall succeeds; this also drops the store
            // from the store cache.
            destroyReadOnlyEntityDomain(domain);
        }
    }

    /**
     * Static and mutable, so one setting applies to the whole class loader.
     */
    private static String auditLogComponent = "TIBCO-Administrator";

    /**
     * retrieve the component name used for audit logging.
     */
    public static String getAuditLogComponent() {
        return auditLogComponent;
    }

    public static void setAuditLogComponent(String component) {
        auditLogComponent = component;
    }
}
