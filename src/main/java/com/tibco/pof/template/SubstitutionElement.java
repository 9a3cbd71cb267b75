package com.tibco.pof.template;

/**
 * <code>SubstitutionElement</code> represents a portion of a template that can
 * be replaced by a value during Template iteration/execution. Subinterfaces of
 * this interface represent specific substitution types - i.e.
 * iteration/enumeration (a collection of substitution values) and variables (a
 * single substitution value).
 * 
 */
public interface SubstitutionElement {
    /**
     * The logical name of the given element within the context of a container
     * whose definition includes the element.
     * 
     * @return the name of the variable element
     */
    String getName();

    /**
     * Redeclared so implementations state their own rendering and equality.
     */
    String toString();

    boolean equals(Object o);
}
