/*
 * Callback with no arguments, called when a whole cache expires.
 */
package com.tibco.pof.cache;

public interface CacheExpiryListener {
    public void onCacheExpiry();
}
