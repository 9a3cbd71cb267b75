/*
 * Callback that receives a single CacheElement when the cache finds it expired.
 */
package com.tibco.pof.cache;

public interface CacheElementExpiryListener {
    public void onCacheElementExpiry(CacheElement cacheElement);
}
