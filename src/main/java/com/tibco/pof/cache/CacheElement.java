/*
 * Declares a cached value wrapper with creation time, optional maximum lifetime, remaining time to
 * live and expiry checks.
 */
package com.tibco.pof.cache;

public interface CacheElement {
    public void setMaxLifeMillis(long maxLifeMillis);
    
    public Object getValue();
    public long getMaxLifeMillis();
    
    public boolean isEternal();
    public boolean isExpired();
    
    public long getTimeToLiveMillis();
    
    public long getCreateTime();
}
