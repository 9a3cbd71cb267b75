// Stand-in for the maker's typed atomic value of the schema type xs:boolean.
package com.tibco.xml.data.primitive.values;

public class XsBoolean {

    private final boolean value;

    public XsBoolean(boolean value) {
        this.value = value;
    }

    /** The value's lexical form, as written into an XML document. */
    public String toString() {
        return String.valueOf(value);
    }
}
