// Stand-in for the maker's typed atomic value of the schema type xs:float.
package com.tibco.xml.data.primitive.values;

public class XsFloat {

    private final float value;

    public XsFloat(float value) {
        this.value = value;
    }

    /** The value's lexical form, as written into an XML document (INF, -INF and NaN as XsDouble's). */
    public String toString() {
        return Float.isFinite(value) ? String.valueOf(value) : XsDouble.lexical(value);
    }
}
