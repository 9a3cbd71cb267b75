/*
 * A Serializable, cloneable object that writes and reads its state as a String.
 */
package com.tibco.pof.entity;

import java.io.Serializable;

public interface StringSerializable extends Serializable {

	public Object clone( ) throws CloneNotSupportedException;

	public String writeString( );
	public void readString( String aString );

}
