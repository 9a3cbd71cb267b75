// Stand-in for the monitoring agent's client library (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.talon;

/** A repeated call of an agent method; an interval of 0 leaves the timing to the method. */
public class MethodSubscription extends MethodInvocation {
    private final long interval;

    public MethodSubscription(String methodName, DataElement[] arguments) {
        this(methodName, arguments, 0L);
    }

    public MethodSubscription(String methodName, DataElement[] arguments, long interval) {
        super(methodName, arguments);
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }
}
