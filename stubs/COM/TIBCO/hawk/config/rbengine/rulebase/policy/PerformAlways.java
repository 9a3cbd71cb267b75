// Stand-in for the monitoring agent's rulebase builder (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.config.rbengine.rulebase.policy;

/** The action runs every time the test is true. */
public class PerformAlways extends PerformActionPolicy {
}
