// Stand-in for the monitoring agent's client library (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.talon;

/** A call of an agent method with its arguments. */
public class MethodInvocation {
    private final String methodName;
    private final DataElement[] arguments;

    public MethodInvocation(String methodName, DataElement[] arguments) {
        this.methodName = methodName;
        this.arguments = arguments == null ? new DataElement[0] : arguments;
    }

    public String getMethodName() {
        return methodName;
    }

    public DataElement[] getArguments() {
        return arguments;
    }
}
