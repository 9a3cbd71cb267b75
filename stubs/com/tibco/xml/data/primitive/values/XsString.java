// Stand-in for the maker's typed atomic value of the schema type xs:string.
package com.tibco.xml.data.primitive.values;

public class XsString {

    private final String value;

    public XsString(String value) {
        this.value = value;
    }

    /** The value's lexical form, as written into an XML document. */
    public String toString() {
        return value;
    }
}
