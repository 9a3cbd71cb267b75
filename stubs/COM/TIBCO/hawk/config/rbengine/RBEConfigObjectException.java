// Stand-in for the monitoring agent's rulebase builder (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.config.rbengine;

/** A rulebase object could not be built. */
public class RBEConfigObjectException extends Exception {
    public RBEConfigObjectException(String message) {
        super(message);
    }
}
