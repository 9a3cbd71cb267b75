// Stand-in for the monitoring agent's rulebase builder (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.config.rbengine.rulebase;

/** An operator of a test, named by its class, applied to its arguments (values or other operators). */
public class Operator {
    private final String operatorClass;
    private final Object[] arguments;

    public Operator(String operatorClass, Object[] arguments) {
        this.operatorClass = operatorClass;
        this.arguments = arguments == null ? new Object[0] : arguments;
    }

    public String getOperatorClass() {
        return operatorClass;
    }

    public Object[] getArguments() {
        return arguments;
    }

    /** Short form, such as GreaterThan(RuleData(Processor),80). */
    public String toString() {
        StringBuilder text = new StringBuilder(operatorClass.substring(operatorClass.lastIndexOf('.') + 1)).append('(');
        for (int i = 0; i < arguments.length; i++) {
            text.append(i == 0 ? "" : ",").append(arguments[i]);
        }
        return text.append(')').toString();
    }
}
