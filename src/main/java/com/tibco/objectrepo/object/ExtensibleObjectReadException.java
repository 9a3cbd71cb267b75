package com.tibco.objectrepo.object;

import java.util.Iterator;

/**
 * Public wrappers around addOne and addMany, so errors can still be added after the exception is
 * built.
 */
public class ExtensibleObjectReadException extends ObjectReadException {
	public ExtensibleObjectReadException(String str, Object obj ) {
		super( str, obj );
	}
	public ExtensibleObjectReadException(Throwable cause, Object obj ) {
		super( cause, obj );
	}
	
	public void addError( Throwable e ) {
		this.addOne( e );
	}
	
	public void addErrors( Iterator i ) {
		this.addMany( i );
	}
}
