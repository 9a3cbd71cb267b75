package com.tibco.pof.template;

/**
 * <code>TemplateIterator</code> is a marker interface that signifies a
 * repeatable chunk of a template. There is support in the
 * <code>Introspectable</code> interface for retrieving instances of this
 * specific interface.
 * <p>
 * <code>Template</code> instances may iterate, as can the parsed representation
 * of a template. The <code>Template</code>
 * version of an iterator provides a mechanism for rendering iterated values.
 * 
 */
public interface TemplateIterator extends SubstitutionElement {
    /**
     * Adds an iteration to iterator, replicating its state into the
     * iteration.
     *
     * @return the Template replica within which iterated values can be set.
     */
	Template addIteration();
}
