// Stand-in for the maker's typed atomic value of the schema type xs:base64Binary.
package com.tibco.xml.data.primitive.values;

public class XsBase64Binary {

    private final byte[] value;

    public XsBase64Binary(byte[] value) {
        this.value = value.clone();
    }

    /** The value's lexical form, as written into an XML document. */
    public String toString() {
        return java.util.Base64.getEncoder().encodeToString(value);
    }
}
