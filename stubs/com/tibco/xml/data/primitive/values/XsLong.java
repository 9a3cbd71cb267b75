// Stand-in for the maker's typed atomic value of the schema type xs:long.
package com.tibco.xml.data.primitive.values;

public class XsLong {

    private final long value;

    public XsLong(long value) {
        this.value = value;
    }

    /** The value's lexical form, as written into an XML document. */
    public String toString() {
        return String.valueOf(value);
    }
}
