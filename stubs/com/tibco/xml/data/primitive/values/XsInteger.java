// Stand-in for the maker's typed atomic value of the schema type xs:integer.
package com.tibco.xml.data.primitive.values;

public class XsInteger {

    private final java.math.BigInteger value;

    public XsInteger(java.math.BigInteger value) {
        this.value = value;
    }

    /** The value's lexical form, as written into an XML document. */
    public String toString() {
        return value.toString();
    }
}
