// Stand-in for the monitoring agent's rulebase builder (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.config.rbengine.rulebase;

import COM.TIBCO.hawk.config.rbengine.rulebase.policy.PerformActionPolicy;
import COM.TIBCO.hawk.config.rbengine.rulebase.policy.PerformAlways;
import COM.TIBCO.hawk.talon.MethodInvocation;

/** What a test does when true: a method call on an agent. */
public class ConsequenceAction {
    private final String microAgentName;
    private final MethodInvocation method;
    private PerformActionPolicy performActionPolicy = new PerformAlways();

    public ConsequenceAction(String microAgentName, MethodInvocation method) {
        this.microAgentName = microAgentName;
        this.method = method;
    }

    public String getMicroAgentName() {
        return microAgentName;
    }

    public MethodInvocation getMethod() {
        return method;
    }

    public PerformActionPolicy getPerformActionPolicy() {
        return performActionPolicy;
    }

    public void setPerformActionPolicy(PerformActionPolicy policy) {
        this.performActionPolicy = policy;
    }
}
