/*
 * Extends CacheElementCache into a cache that accepts any value and can expire as a whole at an
 * absolute time, compared against System.currentTimeMillis. Each per-key check and each full sweep
 * first tests that cache-wide deadline. Once the deadline has passed, the cache notifies its
 * CacheExpiryListeners and clears every entry, skipping the per-element checks. Values that are
 * themselves CacheElements still expire individually while the cache is alive. An expire time of 0
 * makes the cache eternal, and put with a time moves the deadline before storing the value.
 */
package com.tibco.pof.cache.impl;

import com.tibco.pof.cache.Cache;
import com.tibco.pof.cache.CacheExpiryListener;
import com.tibco.pof.cache.ExpirableCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObjectCache extends CacheElementCache implements ExpirableCache, Cache {
    
    protected List mCacheExpiryListenerList = new ArrayList();
    
    /**
     * Mirrors mExpireTime: true exactly when no cache-wide deadline is set.
     */
    protected boolean mEternal = true;
    
    protected long mCreateTime;
    
    /**
     * Absolute cache-wide deadline in epoch milliseconds; 0 means none.
     */
    protected long mExpireTime = 0;
    
    public ObjectCache(String name) {
        super(name);
        mOnlyCacheElements = false;
        setCreateTime();
        mExpireTime = 0;
        mEternal = true;
    }
    
    public ObjectCache(String name, long expireTime) {
        this(name);
        setNextExpireTime(expireTime);
    }
    
    public void registerCacheExpiryListener(CacheExpiryListener listener) {
        if (!mCacheExpiryListenerList.contains(listener)) {
            mCacheExpiryListenerList.add(listener);
        }
    }
    public void unregisterCacheExpiryListener(CacheExpiryListener listener) {
        if (mCacheExpiryListenerList.contains(listener)) {
            mCacheExpiryListenerList.remove(listener);
        }
    }
    
    /**
     * Synchronized on the cache object, not on the map, so concurrent deadline changes are
     * serialized; the old deadline is applied first so stale contents are dropped before a new
     * time is accepted.
     */
    public synchronized void setNextExpireTime(long expireTime) {
        // If the cache is already expired
        // destroy the old cache
        removeExpiredCache();
        
        // Repeating the current time costs only the expiry check, which lets repeated timed puts
        // with one deadline skip the sweep.
        if (expireTime == mExpireTime) {
            // Doesn't change expireTime
            return;
        }
        // If we are going to change the expire time, we may leave some stale elements in the cache now.
        // So we need to remove the expired elements first to make sure the put operations later are all fresh.
        removeExpiredElements();
        
        // Set new expireTime
        mExpireTime = expireTime;
        // For example, setNextExpireTime(0) makes the cache eternal, while any other value is
        // taken as an absolute deadline.
        if (mExpireTime == 0) {
            mEternal = true;
        } else {
            mEternal = false;
        }
    }

    public long getTimeToLiveMillis() {
        if (mExpireTime == 0) {
            return Long.MAX_VALUE;
        }
        long currentTime = System.currentTimeMillis();
        // Example: with a deadline of 10000 and a current time of 9000, this returns 1000; after
        // the deadline it is negative.
        return (mExpireTime - currentTime);
    }
    
    public boolean isExpired() {
        if ( (!isEternal()) && (getTimeToLiveMillis() <= 0) ) {
            return true;
        }
        return false;
    }
    
    public boolean isEternal() {
        return mEternal;
    }
    
    protected void setCreateTime() {
        mCreateTime = System.currentTimeMillis();
    }
    
    // This operation should have the similar effect as calling
    // setNextExpireTime(time) and then calling the put(key, value) 
    public void put(Object key, Object value, long expireTime) throws IOException {
        setNextExpireTime(expireTime);
        // Dispatches to CacheElementCache.put, which runs this class's removeExpiredKey override
        // before storing.
        put(key, value);
    }
    
    protected void removeExpiredKey(Object key) {
        // Cache-wide expiry takes precedence: once the whole cache has been cleared there is no
        // element left to check.
        if (removeExpiredCache()) {
            return;
        }
        super.removeExpiredKey(key);
    }
    
    protected void removeExpiredElements() {
        if (removeExpiredCache()) {
            return;
        }
        super.removeExpiredElements();
    }
    
    /**
     * Returns true only when it cleared the cache. Cache listeners are notified before the clear,
     * and element listeners are not called for entries dropped this way.
     */
    protected boolean removeExpiredCache() {
        if (isExpired()) {
            for (Iterator listenerIter=mCacheExpiryListenerList.iterator();
                 listenerIter.hasNext();) {
                CacheExpiryListener listener = (CacheExpiryListener)listenerIter.next();
                listener.onCacheExpiry();
            }
            try {
                // CacheElementCache.removeAll only clears the map, so the ignored IOException does
                // not arise from it.
                removeAll();
            } catch (IOException e) {
                // Do nothing
            }
            return true;
        }
        return false;
    }
    
    
    /**
     * Shared by the two threads that main starts.
     */
    public static ExpirableCache sCache = new ObjectCache("Test");
    public static long sExpireTime = 0;
    /**
     * Sets the deadline 5 seconds ahead, then runs populateCache on a new thread and on the main
     * thread at the same time; neither loop ends.
     */
    public static void main(String[] args) {
        try {
            sExpireTime = System.currentTimeMillis() + 5000;
            (new Thread(new Runnable () {
                public void run() {
                    try {
                        populateCache();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }                    
                }
            })).start();
            
            populateCache();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loops forever. Each pass stores ten keys under the shared deadline and removes "3"; once
     * sExpireTime has passed, each put first finds the cache expired and clears it.
     */
    protected static void populateCache() throws IOException {
        do {
            sCache.put("1", "one", sExpireTime);
            sCache.put("2", "two", sExpireTime);
            sCache.put("3", "three", sExpireTime);
            sCache.put("4", "four", sExpireTime);
            sCache.put("5", "five", sExpireTime);
            sCache.put("6", "six", sExpireTime);
            sCache.put("7", "seven", sExpireTime);
            sCache.put("8", "eight", sExpireTime);
            sCache.put("9", "nine", sExpireTime);
            sCache.put("0", "zero", sExpireTime);
            
            sCache.remove("3");
        } while (true);
    }
}
