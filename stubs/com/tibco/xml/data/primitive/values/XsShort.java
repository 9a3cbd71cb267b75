// Stand-in for the maker's typed atomic value of the schema type xs:short.
package com.tibco.xml.data.primitive.values;

public class XsShort {

    private final short value;

    public XsShort(short value) {
        this.value = value;
    }

    /** The value's lexical form, as written into an XML document. */
    public String toString() {
        return String.valueOf(value);
    }
}
