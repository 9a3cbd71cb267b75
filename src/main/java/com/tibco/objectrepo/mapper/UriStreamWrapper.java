/*
 * Mutable holder that pairs a URI with an input stream. The stream is read and replaced through
 * getIs and setIs.
 */
package com.tibco.objectrepo.mapper;

import java.io.InputStream;

public class UriStreamWrapper {

	private String uri;
	private InputStream stream;

	public UriStreamWrapper(String uri, InputStream stream) {
		super();
		this.uri = uri;
		this.stream = stream;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public InputStream getIs() {
		return stream;
	}

	public void setIs(InputStream is) {
		this.stream = is;
	}

}
