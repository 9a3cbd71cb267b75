/*
 * Read exception that makes the inherited addOne and addMany public, so callers can add more
 * errors to one exception before throwing it.
 */
package com.tibco.objectrepo.object;

import java.util.Iterator;

public class ExtensibleObjectReadException extends ObjectReadException {
	public ExtensibleObjectReadException(String message, Object object ) {
		super( message, object );
	}
	public ExtensibleObjectReadException(Throwable cause, Object object ) {
		super( cause, object );
	}
	
	public void addError( Throwable e ) {
		this.addOne( e );
	}
	
	public void addErrors( Iterator i ) {
		this.addMany( i );
	}
}
