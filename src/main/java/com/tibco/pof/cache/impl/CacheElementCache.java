/*
 * Stores entries in a synchronized HashMap and removes expired CacheElement values lazily. Each
 * get, containsKey, put and remove first checks that one key, while the key and element listings
 * and getSize sweep the whole map. Before an expired element is removed, every registered
 * CacheElementExpiryListener is given that element. By default put accepts only CacheElement
 * values; subclasses may clear that flag, and values that are not CacheElements are then stored
 * but never expire.
 */
package com.tibco.pof.cache.impl;

import com.tibco.pof.cache.Cache;
import com.tibco.pof.cache.CacheElement;
import com.tibco.pof.cache.CacheElementExpiryListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CacheElementCache implements Cache {
    
    /**
     * When true, put throws a RuntimeException for any value that is not a CacheElement;
     * ObjectCache sets it to false.
     */
    protected boolean mOnlyCacheElements = true;
    
    protected String mCacheName;
    
    // The underlying cache map
    protected Map mCacheMap = Collections.synchronizedMap ( new HashMap(1024) );
    
    /**
     * Kept in registration order, with no duplicates because registration checks contains first;
     * listeners are notified in that order.
     */
    protected List mCacheElemExpiryListenerList = new ArrayList();
    
    protected boolean mAlive = true;
    
    public CacheElementCache(String name) {
        mCacheName = name;
    }
    
    public void registerCacheElementExpiryListener(CacheElementExpiryListener listener) {
        if (!mCacheElemExpiryListenerList.contains(listener)) {
            mCacheElemExpiryListenerList.add(listener);
        }
    }
    public void unregisterCacheElementExpiryListener(CacheElementExpiryListener listener) {
        if (mCacheElemExpiryListenerList.contains(listener)) {
            mCacheElemExpiryListenerList.remove(listener);
        }
    }
    
    public String getCacheName() {
        return mCacheName;
    }
    
    public Object get(Object key) {
        // An expired element is removed before the lookup, so the caller gets null rather than a
        // stale element.
        removeExpiredKey(key);
        return mCacheMap.get(key);
    }
    
    public boolean containsKey(Object key) {
        removeExpiredKey(key);
        return mCacheMap.containsKey(key);
    }
    
    public Iterator getCacheKeys() {
        removeExpiredElements();
        List keys = null;
        // Iterating a synchronizedMap's view requires holding the map's monitor, so the key set is
        // copied under that lock; the returned iterator walks the copy, and later changes to the
        // cache do not show in it.
        synchronized (mCacheMap) {
            keys = new ArrayList(mCacheMap.keySet());
        }
        return keys.iterator();
    }
    
    public Iterator getCacheElements() {
        removeExpiredElements();
        List vals = null;
        synchronized (mCacheMap) {
            vals = new ArrayList(mCacheMap.values());
        }
        return vals.iterator();
    }
    
    public void put(Object key, Object val) throws IOException {
        if (mOnlyCacheElements) {
            if ( !(val instanceof CacheElement) ) {
                throw new RuntimeException("CacheElementCache only accept objects of type CacheElement. The object being added is of type: "+val.getClass().getName());
            }
        }
        // An expired element under this key is reported to the listeners before the new value
        // overwrites it.
        removeExpiredKey(key);
        mCacheMap.put(key, val);
    }
    
    public Object remove(Object key) throws IOException {
        removeExpiredKey(key);
        return mCacheMap.remove(key);
    }
    
    public void removeAll() throws IOException {
        // Clears every entry without notifying the expiry listeners.
        mCacheMap.clear();
    }
    
    public int getSize() {
        removeExpiredElements();
        return mCacheMap.size();
    }
    
    public void dispose() throws IOException {
        // After disposal isAlive reports false and the map reference is null.
        mAlive = false;
        mCacheMap.clear();
        mCacheMap = null;
    }
    
    public boolean isAlive() {
        return mAlive;
    }
    
    protected void removeExpiredKey(Object key) {
        removeExpiredKey(key, null);
    }
    
    /**
     * When iter is non-null, removal goes through it, so a sweep over the key set can delete
     * entries while traversing; otherwise the entry is removed from the map directly.
     */
    protected void removeExpiredKey(Object key, Iterator iter) {
        Object val = mCacheMap.get(key);
        // Absent keys and values that are not CacheElements are left alone, so such values never
        // expire here.
        if (val==null || !(val instanceof CacheElement)) {
            return;
        }
        CacheElement elem = (CacheElement) val;
        if ( !elem.isExpired() ) {
            return;
        }
        
        // Notify the CacheElement expiry listeners
        for (Iterator listenerIter=mCacheElemExpiryListenerList.iterator(); listenerIter.hasNext();) {
            CacheElementExpiryListener listener = (CacheElementExpiryListener) listenerIter.next();
            listener.onCacheElementExpiry(elem);
        }
        
        if (iter != null) {
            iter.remove();
        } else {
            mCacheMap.remove(key);
        }
    }
    
    protected void removeExpiredElements() {
        // Holds the map's monitor for the whole sweep, so other threads' map calls wait until it
        // ends; the nested mCacheMap.get re-enters the same monitor.
        synchronized (mCacheMap) {
            for (Iterator iter=mCacheMap.keySet().iterator(); iter.hasNext(); ) {
                Object key = iter.next();
                // Pass the iterator along so expired keys are removed through it
                // while traversing the key set
                removeExpiredKey(key, iter);
            }
        }
    }
    
    
}
