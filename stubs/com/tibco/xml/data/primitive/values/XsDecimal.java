// Stand-in for the maker's typed atomic value of the schema type xs:decimal.
package com.tibco.xml.data.primitive.values;

public class XsDecimal {

    private final java.math.BigDecimal value;

    public XsDecimal(java.math.BigDecimal value) {
        this.value = value;
    }

    /** The value's lexical form, as written into an XML document. */
    public String toString() {
        return value.toPlainString();
    }
}
