/*
 * Base for parsed templates built by appending text, substitution elements or lists, in order, to
 * the inherited element list. Each one remembers the builder that made it.
 */
package com.tibco.pof.template.impl;

import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.Printable;
import com.tibco.pof.template.SubstitutionElement;

import java.util.List;

public abstract class AbstractParsedTemplate extends AbstractIntrospectable implements ParsedTemplate {
	/**
	 * As a transient field, the builder is skipped by serialization and is null after
	 * deserialization.
	 */
	protected transient TemplateBuilder mBuilder = null;
	
	public TemplateBuilder getTemplateBuilder() {
		return mBuilder;
	}
	
	///////////////////
	// Construction.
	///////////////////
	
	public void append(Printable printable) {
		mElements.add(printable);
	}

	public void append(SubstitutionElement variable) {
		mElements.add(variable);
	}
	
	public void append(List iterator) {
		mElements.add(iterator);
	}
}
