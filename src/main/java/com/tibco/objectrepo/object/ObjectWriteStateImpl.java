/*
 * Plain ObjectWriteState holding the URI, stream and property array as passed. The array is shared
 * rather than copied, so later changes by the caller show through getProperties.
 */
package com.tibco.objectrepo.object;

import java.io.InputStream;

public class ObjectWriteStateImpl implements ObjectWriteState {
	public ObjectWriteStateImpl(String uri, InputStream is, ExtendedProperty[] props ) {
		this.uri = uri;
		this.stream = is;
		this.properties = props;
	}
	
	public String getURI() { return uri; }
	public InputStream getStream() { return stream; }
	public ExtendedProperty[] getProperties() { return properties; }
	
	private String uri;
	private InputStream stream;
	private ExtendedProperty[] properties;
}
