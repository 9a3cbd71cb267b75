package com.tibco.pof.entitystore;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;

/**
 * Provides a caching EhCache manager for entity stores.
 * 
 */
class CacheManagerProvider {


    private static CacheManager instance;

    // ======================================================================
    //  Public methods
    // ======================================================================

    /**
     * Creates a singleton CacheManager using the configuration found on the
     * classpath. Will return an existing CacheManager if one exists.
     *
     * @return The singleton CacheManager
     * @throws CacheException if the CacheManager cannot be created
     */
    public static CacheManager create() throws CacheException {
        // The lock is on the library's CacheManager class, not on this class, so all three create
        // overloads share one lock.
        synchronized (CacheManager.class) {
            // Once an instance exists, later calls return it unchanged and ignore their path or
            // configuration argument.
            if (instance == null) {
                Configuration configuration = ConfigurationFactory.parseConfiguration();
                if (configuration == null) {
                    throw new CacheException("No configuration found");
                }
                // The source is marked as the classpath because the configuration was parsed with
                // no explicit file.
                configuration.setSource("classpath");
                instance = create(configuration);
            }
        }
        return instance;
    }

    /**
     * Creates a singleton CacheManager using the given configuration file.
     * Will return an existing CacheManager if one exists.
     *
     * @param path The path of the configuration file
     * @return The singleton CacheManager
     * @throws CacheException if the CacheManager cannot be created
     */
    public static CacheManager create(String path) throws CacheException {
        synchronized (CacheManager.class) {
            if (instance == null) {
                // A missing or unreadable path gives a CacheException from parsing or from the
                // null check.
                Configuration configuration = ConfigurationFactory.parseConfiguration(new File(path));
                if (configuration == null) {
                    throw new CacheException("No configuration found");
                }
                instance = create(configuration);
            }
        }
        return instance;
    }

    /**
     * Creates a singleton CacheManager using the given Configuration. Will
     * return an existing CacheManager if one exists.
     *
     * @param configuration The Configuration object of the configuration file
     * @return The singleton CacheManager
     * @throws CacheException if the CacheManager cannot be created
     */
    public static CacheManager create(Configuration configuration) throws CacheException {
        synchronized (CacheManager.class) {
            if (instance == null) {
                // Every configuration is forced to be in memory only and never expire before the
                // manager is built.
                configuration = reconfig(configuration);
                instance = new CacheManager(configuration);
            }
        }
        return instance;
    }

    /**
     * Obtains the singleton CacheManager instance if one has already been
     * created, otherwise calls create() to create
     * the CacheManager with a default configuration file.
     *
     * @return the singleton
     */
    public static CacheManager getInstance() {
        return create();
    }

    /**
     * Reconfigure the Configuration as follows:
     * * No overflow to disk.
     * * Eternal.
     * * No persistence.
     * * No idle expiry time.
     * * No live expiry time.
     * * No scavenger thread.
     * * If the maxElementsInMemory is zero or less, set it to 5000.
     *
     * In particular cannot have
     * * Both overflow to disk and a scavenger.
     * * An eternal cache with either an idle or live expiry time.
     *
     * @param configuration The configuration to reconfig
     * @return The reconfigured configuration
     */
    public static Configuration reconfig(Configuration configuration) {

        // Reconfigure the default cache.
        CacheConfiguration dcc = configuration.getDefaultCacheConfiguration();
        // Overflow to disk is set off twice; the second call has no further effect.
        dcc.setOverflowToDisk(false);
        // Eternal caches must have zero idle and live times, which the next lines enforce.
        dcc.setEternal(true);
        dcc.setOverflowToDisk(false);
        dcc.setDiskPersistent(false);
        dcc.setTimeToIdleSeconds(0L);
        dcc.setTimeToLiveSeconds(0L);
        // An interval of zero turns off the disk expiry thread, which is only valid with no
        // overflow to disk.
        dcc.setDiskExpiryThreadIntervalSeconds(0);
        // A size of zero or less becomes 5000 entries for the default cache.
        if (dcc.getMaxElementsInMemory() <= 0) {
            dcc.setMaxElementsInMemory(5000);
        }

        // Reconfigure caches other than the default.
        Map cacheConfigurations = configuration.getCacheConfigurations();
        Iterator names = cacheConfigurations.keySet().iterator();
        while (names.hasNext()) {
            String name = (String)names.next();
            CacheConfiguration cc = (CacheConfiguration)cacheConfigurations.get(name);
            cc.setEternal(true);
            cc.setOverflowToDisk(false);
            cc.setDiskPersistent(false);
            cc.setTimeToIdleSeconds(0L);
            cc.setTimeToLiveSeconds(0L);
            cc.setDiskExpiryThreadIntervalSeconds(0);
            if (cc.getMaxElementsInMemory() <= 0) {
                // Named caches with no positive size inherit the default cache's size, which is
                // already at least 5000, e.g. 0 becomes 5000.
                cc.setMaxElementsInMemory(dcc.getMaxElementsInMemory());
            }
        }

        return configuration;
    }

}
