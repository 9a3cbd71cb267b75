/*
 * Checked exception that prefixes its message with "EXCEPTION:: " and can carry the names of the
 * attributes a lookup required.
 */
package com.tibco.infra.repository.objectapi;

import java.util.Vector;

public class RepoElementNotFoundException extends Exception {
	private Vector requiredAttributes = new Vector();
	
	public RepoElementNotFoundException(String message) {
		super("EXCEPTION:: " + message);
	}
	
	protected RepoElementNotFoundException(String message, Vector attributes) {
		super("EXCEPTION:: " + message);
		this.requiredAttributes = attributes;
	}
	
	protected void setRequiredAttributes(Vector attributes) {
		this.requiredAttributes = attributes;
	}
	
	/**
	 * Returns null rather than an empty Vector when no attribute names were given.
	 */
	public Vector getRequiredAttributes() {
		if(this.requiredAttributes.isEmpty())
			return null;
		
		return this.requiredAttributes;
	}
}
