/*
 * Write failure that is itself an ObjectWriteState, so it can be returned or handled where a write
 * result is expected. Besides the message or cause, it holds the URI, stream and properties of the
 * attempted write. The fields are stored as given and returned without copying.
 */
package com.tibco.objectrepo.object;

import com.tibco.objectrepo.ErrorCollectionException;

import java.io.InputStream;

public class ObjectWriteException extends ErrorCollectionException implements ObjectWriteState {
	public ObjectWriteException(String uri, InputStream is, ExtendedProperty[] props, String message ) {
		super( message );
		this.uri = uri;
		this.stream = is;
		this.properties = props;
	}
	public ObjectWriteException(String uri, InputStream is, ExtendedProperty[] props, Throwable e ) {
		super( e );
		this.uri = uri;
		this.stream = is;
		this.properties = props;
	}
	
	public String getURI() { return uri; }
	public InputStream getStream() { return stream; }
	public ExtendedProperty[] getProperties() { return properties; }
	
	private InputStream stream;
	private ExtendedProperty[] properties;
	private String uri;
}
