/*
 * Binds a referenced URI to its resolved object through UriObject, adding nothing of its own.
 */
package com.tibco.objectrepo.object;

/**
 * One reference from an object to another: the referenced URI and, once resolved, the object.
 * Either may be null.
 */
public class ReferenceImpl extends UriObject {
	public ReferenceImpl(String uri, Object object) {
		super(uri, object);
	}
}
