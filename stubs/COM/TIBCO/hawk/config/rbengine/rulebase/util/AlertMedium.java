// Stand-in for the monitoring agent's rulebase builder (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.config.rbengine.rulebase.util;

/** An alert message of medium severity. */
public class AlertMedium {
    private final String message;

    public AlertMedium(String message) {
        this.message = message;
    }

    public String toString() {
        return message;
    }
}
