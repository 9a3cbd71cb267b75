/*
 * Immutable pair of an expanded name and a value.
 */
package com.tibco.objectrepo.object;

import com.tibco.xml.data.primitive.ExpandedName;

public class ExtendedProperty {
    public ExtendedProperty(ExpandedName name, Object value) {
        this.name = name;
        this.value = value;
    }
    
    public ExpandedName getName() {
        return name;
    }
    
    public Object getValue() {
        return value;
    }
    
    /**
     * Prints as name:value. value must be non-null here, since its toString is called.
     */
    public String toString() {
        return name + ":" + value.toString();
    }
    
    private ExpandedName name;
    private Object value;
}
