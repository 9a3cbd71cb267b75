/*
 * Checked exception type that carries no message or cause.
 */
package com.tibco.pof.entitystore.db.util;

public class DatabaseWriteException extends Exception{
	
	public DatabaseWriteException(){
		super();
	}

}
