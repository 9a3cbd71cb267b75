/*
 * An immutable pair: the constructor sets both fields without null checks, and afterwards only the
 * getters read them.
 */
package com.tibco.objectrepo.object;

/**
 * An object together with the full URI of the file it was loaded from.
 */
public class UriObject {
	public UriObject(String uri, Object object) {
		this.uri = uri;
		this.object = object;
	}

	public String getUri() { return uri; }
	public Object getObject() { return object; }

	private String uri;
	private Object object;
}
