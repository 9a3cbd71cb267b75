package com.tibco.objectrepo.object;

/**
 * One reference from an object to another: the referenced URI and, once resolved, the object.
 * Either may be null.
 */
public class ReferenceImpl {
	public ReferenceImpl(String uri, Object object) {
		this.uri = uri;
		this.object = object;
	}

	public String getUri() { return uri; }
	public Object getObject() { return object; }

	private String uri;
	private Object object;
}
