// Stand-in for the monitoring agent's client library (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.talon;

/** One named argument of an agent method. */
public class DataElement {
    private final String name;
    private final Object value;

    public DataElement(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
