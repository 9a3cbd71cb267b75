package com.tibco.pof.template.impl;

import com.tibco.pof.template.Introspectable;
import com.tibco.pof.template.SubstitutionElement;
import com.tibco.pof.template.TemplateIterator;
import com.tibco.pof.template.TemplateVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * AbstractIntrospectable is intended to provide convenience methods around
 * the implementation of Introspectable - assuming that each sub class implementation
 * of an Introspectable maintains a List of SubstitutionElement instances.
 * 
 */

public class AbstractIntrospectable implements Introspectable {
	/**
	 * Holds the elements in document order; subclasses append to this list directly, and
	 * getElements hands it out without a copy.
	 */
	protected List mElements = new ArrayList(11);

	public AbstractIntrospectable() {
	}
	
    /**
     * Returns the List of the top-level elements in an Introspectable.
     *
     * @return a List of elements
     */
	public List getElements() {
		return mElements;
	}

    /**
     * Provides a mechanism for getting the first variable with the specified name
     * in an Introspectable's contents.
     * 
     * @param variableName
     * @return The first variable with the specified name, if any, or null.
     */
	public TemplateVariable getVariable(String variableName) {
		// Only top-level elements are searched; the first match in order wins.
		int size = mElements.size();
		for (int i = 0; i < size; i++) {
			Object elem = mElements.get(i);
			// Assumes no null element and that every variable has a non-null name.
			if (TemplateVariable.class.isAssignableFrom(elem.getClass()) &&
			((TemplateVariable)elem).getName().equals(variableName)) {
				return (TemplateVariable)elem;
			}
		}
		return null;
	}
	
	/**
	 * Returns a modifiable TemplateIterator for the specified iterator in the underlying Introspectable.
	 * <p>
	 * If more than one iterator with the specified name exists, then they are returned as an iteration
	 * list.
	 *
	 * @param iteratorName
	 * @return An instance of an iterator with the given name, or null if there is none
	 */
	public TemplateIterator getIterator(String iteratorName) {
		// All same-named iterators are gathered: one is returned as it is, two or more in a
		// TemplateIteratorList in document order.
		int size = mElements.size();
		TemplateIterator ti = null;
		for (int i = 0; i < size; i++) {
			Object elem = mElements.get(i);
			if (TemplateIterator.class.isAssignableFrom(elem.getClass()) &&
			((TemplateIterator)elem).getName().equals(iteratorName)) {
				if (ti == null) {
					ti = (TemplateIterator)elem;
				} else if (ti instanceof TemplateIteratorList) {
					((TemplateIteratorList)ti).add((TemplateIterator)elem);
				} else {
					ti = new TemplateIteratorList(ti, (TemplateIterator)elem);
				}
			}
		}
		return ti;
	}

	public Iterator getIteratorNames() {
		// The map only collapses duplicate names; HashMap keys come back in no set order.
		Map map = new HashMap();
		List elements = getElements();
		int size = elements.size();
		for (int i = 0; i < size; i++) {
			Object first = elements.get(i);
			if (first instanceof TemplateIterator) {
				map.put(((SubstitutionElement)first).getName(), null);
			}
		}
		return map.keySet().iterator();
	}
	
	public Iterator getVariableNames() {
		Map map = new HashMap();
		List elements = getElements();
		int size = elements.size();
		for (int i = 0; i < size; i++) {
			Object first = elements.get(i);
			if (first instanceof TemplateVariable) {
				map.put(((SubstitutionElement)first).getName(), null);
			}
		}
		return map.keySet().iterator();
	}
	
	/**
	 * The prefix must not be null; an empty prefix matches every variable name.
	 */
	public Iterator getVariableNames(String prefix) {
		Map map = new HashMap();
		List elements = getElements();
		int size = elements.size();
		for (int i = 0; i < size; i++) {
			Object first = elements.get(i);
			if (first instanceof TemplateVariable) {
				String name = ((SubstitutionElement)first).getName();
				if (name.startsWith(prefix)) {
					map.put(name, null);
				}
			}
		}
		return map.keySet().iterator();
	}
}
