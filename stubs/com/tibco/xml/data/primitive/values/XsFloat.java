// Stand-in for the maker's typed atomic value of the schema type xs:float.
package com.tibco.xml.data.primitive.values;

public class XsFloat {

    private final float value;

    public XsFloat(float value) {
        this.value = value;
    }

    /** The value's lexical form, as written into an XML document. */
    public String toString() {
        return lexical(value);
    }

    /** The schema's lexical form: INF, -INF and NaN for the special values. */
    private static String lexical(double d) {
        if (Double.isNaN(d)) return "NaN";
        if (Double.isInfinite(d)) return d > 0 ? "INF" : "-INF";
        return String.valueOf((float) d);
    }
}
