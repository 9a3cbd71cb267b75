// Stand-in for the maker's typed atomic value of the schema type xs:int.
package com.tibco.xml.data.primitive.values;

public class XsInt {

    private final int value;

    public XsInt(int value) {
        this.value = value;
    }

    /** The value's lexical form, as written into an XML document. */
    public String toString() {
        return String.valueOf(value);
    }
}
