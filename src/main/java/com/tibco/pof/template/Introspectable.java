/*
 * Gives access to a template's elements, looks up its variables and iterators by name, and lists
 * their names.
 */
package com.tibco.pof.template;

import java.util.Iterator;
import java.util.List;

public interface Introspectable {
    
    List getElements();
    
    TemplateVariable getVariable(String name);

    TemplateIterator getIterator(String name);

    Iterator getIteratorNames();
    
    Iterator getVariableNames();

    Iterator getVariableNames(String namespace);

}
