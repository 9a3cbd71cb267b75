// Stand-in for the monitoring agent's rulebase builder (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.config.rbengine.rulebase.policy;

/** When a consequence action runs while its test stays true. */
public abstract class PerformActionPolicy {
    /** The policy's name as written in the rulebase XML. */
    public String getName() {
        return getClass().getSimpleName();
    }
}
