/*
 * Wraps a value with its creation time and an optional lifetime. Without a lifetime the element is
 * eternal and never expires. setMaxLifeMillis makes it expire, with the deadline counted from the
 * moment of that call rather than from creation.
 */
package com.tibco.pof.cache.impl;

import com.tibco.pof.cache.CacheElement;

public class CacheElementImpl implements CacheElement {
    
    protected Object mCacheValue;
    
    protected boolean mEternal = true;
    
    protected long mCreateTime;
    
    protected long mMaxLifeMillis;
    
    /**
     * Absolute deadline in epoch milliseconds; 0 means no deadline.
     */
    protected long mExpireTime = 0;
    
    public CacheElementImpl(Object cacheValue) {
        mCacheValue = cacheValue;
        setCreateTime();
        mExpireTime = 0;
        mEternal = true;
    }
    
    public CacheElementImpl(Object cacheValue, long maxLifeMillis) {
        this(cacheValue);
        setMaxLifeMillis(maxLifeMillis);
    }
    
    protected void setCreateTime() {
        mCreateTime = System.currentTimeMillis();
    }
    
    public Object getValue() {
        return mCacheValue;
    }
    
    public void setMaxLifeMillis(long maxLifeMillis) {
        mMaxLifeMillis = maxLifeMillis;
        // Example: created at t=1000 and given a 500 ms lifetime at t=1200, the deadline is 1700;
        // a lifetime of 0 sets the deadline to now, so the element is expired at once.
        mExpireTime = System.currentTimeMillis() + mMaxLifeMillis;
        mEternal = false;
    }
    
    public long getMaxLifeMillis() {
        return mMaxLifeMillis;
    }

    public long getTimeToLiveMillis() {
        if (mExpireTime == 0) {
            // With no deadline the time to live is reported as Long.MAX_VALUE.
            return Long.MAX_VALUE;
        }
        long currentTime = System.currentTimeMillis();
        return (mExpireTime - currentTime);
    }
    
    public boolean isExpired() {
        // Expiry is reached when the time to live is zero or less, so an element counts as expired
        // at the exact deadline millisecond.
        if ( (!isEternal()) && (getTimeToLiveMillis() <= 0) ) {
            return true;
        }
        return false;
    }
    
    public boolean isEternal() {
        return mEternal;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

}
