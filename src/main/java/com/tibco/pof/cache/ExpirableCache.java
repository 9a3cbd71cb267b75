package com.tibco.pof.cache;

import java.io.IOException;

/**
 * A cache that expires as a whole at an absolute time in milliseconds; a time of 0 means it never
 * expires.
 */
public interface ExpirableCache extends Cache {
    public void registerCacheExpiryListener(CacheExpiryListener listener);
    public void unregisterCacheExpiryListener(CacheExpiryListener listener);
    
    public void setNextExpireTime(long time);
    public long getTimeToLiveMillis();
    public boolean isExpired();
    public boolean isEternal();
    
    // This operation should have the similar effect as calling
    // setNextExpireTime(time) and then calling the put(key, value) 
    public void put(Object key, Object value, long time) throws IOException;
}
