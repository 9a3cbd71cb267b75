// Stand-in for the monitoring agent's rulebase builder (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.config.rbengine.rulebase.util;

/** An alert message of low severity. */
public class AlertLow {
    private final String message;

    public AlertLow(String message) {
        this.message = message;
    }

    public String toString() {
        return message;
    }
}
