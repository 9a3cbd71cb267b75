package com.tibco.pof.template;

/**
 * A <code>TemplateVariable</code> represents a discrete variable whose value
 * is resolved during a call to <code>toString()</code> on a <code>Template</code>.
 * 
 */
public interface TemplateVariable extends SubstitutionElement {
}
