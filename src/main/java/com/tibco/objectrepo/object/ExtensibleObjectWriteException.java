/*
 * Write exception carrying the URI, stream and properties of the failed write. It makes the
 * inherited addOne and addMany public, so several errors can be collected on one instance before
 * it is thrown.
 */
package com.tibco.objectrepo.object;

import java.io.InputStream;
import java.util.Iterator;

public class ExtensibleObjectWriteException extends ObjectWriteException {
	public ExtensibleObjectWriteException(String uri, InputStream is, ExtendedProperty[] props, String message ) {
		super( uri, is, props, message );
	}
	public ExtensibleObjectWriteException(String uri, InputStream is, ExtendedProperty[] props, Throwable e ) {
		super( uri, is, props, e );
	}
	
	public void addError( Throwable e ) {
		this.addOne( e );
	}
	
	public void addErrors( Iterator i ) {
		this.addMany( i );
	}
}
