/*
 * Declares a named key-value cache: lookups, iteration over keys and elements, puts and removals
 * that may throw IOException, size, disposal with an alive check, and registration of listeners
 * that receive an expired element.
 */
package com.tibco.pof.cache;

import java.io.IOException;
import java.util.Iterator;

public interface Cache {
    public void registerCacheElementExpiryListener(CacheElementExpiryListener listener);
    public void unregisterCacheElementExpiryListener(CacheElementExpiryListener listener);
    
    public Object get(Object key);
    public boolean containsKey(Object key);
    public Iterator getCacheKeys();
    public Iterator getCacheElements();
    
    public void put(Object key, Object cacheElement) throws IOException;
    
    public Object remove(Object key) throws IOException;
    
    public void removeAll() throws IOException;
    
    public int getSize();
    
    public String getCacheName();
    
    public void dispose() throws IOException;
    
    public boolean isAlive();
}
