/*
 * Holds an element's name and raw content; toString returns the content, which stays null until a
 * subclass sets it.
 */
package com.tibco.pof.template.impl;

import com.tibco.pof.template.SubstitutionElement;

public abstract class AbstractSubstitutionElement implements SubstitutionElement {
	protected String mElementName;
	protected String mElementContent;

	public AbstractSubstitutionElement() {
	}

	public String getName() {
		return mElementName;
	}
	
	public String toString() {
		return mElementContent;
	}
}
