// Stand-in for the maker's typed atomic value of the schema type xs:byte.
package com.tibco.xml.data.primitive.values;

public class XsByte {

    private final byte value;

    public XsByte(byte value) {
        this.value = value;
    }

    /** The value's lexical form, as written into an XML document. */
    public String toString() {
        return String.valueOf(value);
    }
}
