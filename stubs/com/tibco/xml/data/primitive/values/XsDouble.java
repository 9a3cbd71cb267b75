// Stand-in for the maker's typed atomic value of the schema type xs:double.
package com.tibco.xml.data.primitive.values;

public class XsDouble {

    private final double value;

    public XsDouble(double value) {
        this.value = value;
    }

    /** The value's lexical form, as written into an XML document. */
    public String toString() {
        return lexical(value);
    }

    /** The schema's lexical form: INF, -INF and NaN for the special values (XsFloat's too). */
    static String lexical(double d) {
        if (Double.isNaN(d)) return "NaN";
        if (Double.isInfinite(d)) return d > 0 ? "INF" : "-INF";
        return String.valueOf(d);
    }
}
