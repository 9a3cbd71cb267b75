/*
 * Checked exception whose message is prefixed with "EXCEPTION:: " and which can carry the names of
 * the attributes a failed operation required.
 */
package com.tibco.infra.repository.objectapi;

import java.util.Vector;

public class RepoDuplicateException extends Exception {
	private Vector requiredAttributes = new Vector();
	
	public RepoDuplicateException(String message) {
		super("EXCEPTION:: " + message);
	}
	
	protected RepoDuplicateException(String message, Vector attributes) {
		super("EXCEPTION:: " + message);
		this.requiredAttributes = attributes;
	}
	
	protected void setRequiredAttributes(Vector attributes) {
		this.requiredAttributes = attributes;
	}
	
	/**
	 * An empty list is reported as null, not as an empty Vector.
	 */
	public Vector getRequiredAttributes() {
		if(this.requiredAttributes.isEmpty())
			return null;
		
		return this.requiredAttributes;
	}
}
