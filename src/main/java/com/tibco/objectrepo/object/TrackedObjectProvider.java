package com.tibco.objectrepo.object;

/**
 * The provider handed to an ObjectProviderTracker.
 */
public interface TrackedObjectProvider extends TrackedProvider {
}
