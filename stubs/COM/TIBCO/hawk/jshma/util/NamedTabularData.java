// Stand-in for the monitoring console library (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.jshma.util;

/** The result table of an agent method. */
public class NamedTabularData extends NamedArray {
    public NamedTabularData() {
    }

    public NamedTabularData(String[] names, Object[] values) {
        super(names, values);
    }

    /** The value of a column in the first row. */
    public Object get(String name) {
        return get(0, name);
    }
}
