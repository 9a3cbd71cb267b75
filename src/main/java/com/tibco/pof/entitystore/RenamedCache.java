/*
 * Builds a new ehcache Cache under another name. It copies the in-memory size, overflow, eternal,
 * time-to-live, time-to-idle, disk persistence and expiry thread settings from the template's
 * configuration.
 */
package com.tibco.pof.entitystore;

import net.sf.ehcache.Cache;

/**
 * Creates a cache with a new name and the configuration of the given cache.
 */
class RenamedCache extends Cache {
    RenamedCache(String name, Cache template) {
        // The template is only read here and is left unchanged.
        super(name,
              template.getCacheConfiguration().getMaxElementsInMemory(),
              null,
              template.getCacheConfiguration().isOverflowToDisk(),
              null,
              template.getCacheConfiguration().isEternal(),
              template.getCacheConfiguration().getTimeToLiveSeconds(),
              template.getCacheConfiguration().getTimeToIdleSeconds(),
              template.getCacheConfiguration().isDiskPersistent(),
              template.getCacheConfiguration().getDiskExpiryThreadIntervalSeconds(),
              null);
    }
}
