/*
 * getTransientProperties normalises the entity's URI with UriFactory.getShortRelativeURI and
 * returns the InternalImpl stored under that key, creating it on first request. Both remove
 * methods drop the entry by the same normalised key. Because the map is static, a property set
 * outlives the entity objects that used it and is shared by any entities whose URIs normalise
 * alike.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.Entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This factory is used for obtaining the transient properties for an entity. Its primary method getTransientProperties
 * will always return the same TransientProperties instance for the same entity, until it is removed by a call to
 * removeTransientProperties.
 *
 */
public class TransientPropertiesFactory {
	/**
	 * Keyed by short relative URI, so entities with the same URI share one property set; entries
	 * stay until explicitly removed.
	 */
	private static final Map propertiesByUri = new HashMap();
	
	public static synchronized TransientProperties getTransientProperties(Entity pEntity) {
		// Creation and lookup run under the class lock, so concurrent callers get the same
		// instance.
		String uri = UriFactory.getShortRelativeURI(pEntity.getURI());
		// Lookup uses the entity's current URI, so once that URI changes the entity reaches a
		// different set, and the old one stays until it is removed.
		TransientProperties ret = (TransientProperties) propertiesByUri.get(uri);
		if (ret == null) {
			ret = new InternalImpl();
			propertiesByUri.put(uri, ret);
		}
		
		return ret;
	}
	
	public static synchronized void removeTransientProperties(Entity pEntity) {
		// Calling the String overload reuses the class lock already held.
		removeTransientProperties(pEntity.getURI());
	}
	
	public static synchronized void removeTransientProperties(String pUri) {
		// An unknown URI is ignored; a later lookup for it starts an empty set.
		propertiesByUri.remove(UriFactory.getShortRelativeURI(pUri));		
	}
	
	/**
	 * Each instance locks on itself, so the property sets of different entities do not block each
	 * other.
	 */
	private static class InternalImpl implements TransientProperties {
	  private Map properties = new HashMap();
	  
	  public synchronized Collection getTransientPropertyNames() {
	    // Returns the live key set, not a copy; iterating it is not covered by this object's lock.
	    return properties.keySet();
	  }

	  public synchronized Object getTransientProperty(Object pName) {
	    return properties.get(pName);
	  }

	  public synchronized void setTransientProperty(Object pName, Object pValue) {
	    this.properties.put(pName, pValue);
	  }

	  public synchronized void removeTransientProperty(Object pName) {
	    this.properties.remove(pName);
	  }

	  public synchronized boolean isTransientPropertySet(Object pName) {
	    // Same test as transientPropertyExists, so a property set to null counts as set.
	    return transientPropertyExists(pName);
	  }

	  public synchronized boolean transientPropertyExists(Object pName) {
	    return properties.containsKey(pName);
	  }
	}
}
