// Stand-in for the monitoring agent's rulebase builder (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.config.rbengine.rulebase.policy;

/** The action runs the first time the test becomes true, and again only after it was false. */
public class PerformOnceOnly extends PerformActionPolicy {
}
