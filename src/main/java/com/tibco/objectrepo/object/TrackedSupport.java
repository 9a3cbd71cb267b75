/*
 * One callback that receives the TrackedProvider tracking this object.
 */
package com.tibco.objectrepo.object;

/**
 * An object that is told which provider tracks it once the provider has loaded it.
 */
public interface TrackedSupport {
	public void setTrackedProvider(TrackedProvider trackedProvider);
}
