package com.tibco.objectrepo.object;

/**
 * Passing null clears the tracked provider, so implementations must accept it.
 */
public interface ObjectProviderTracker {
    /**
     * Set or reset the object provider
     * @param op The object provider.  May be null.
     */
    public void setObjectProvider(TrackedObjectProvider op);
}
