// Stand-in for the monitoring agent's rulebase builder (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.config.rbengine.rulebase;

import COM.TIBCO.hawk.talon.MethodInvocation;

/** Where a rule gets its data: a method of an agent, called or subscribed. */
public class DataSource {
    private final String microAgentName;
    private final MethodInvocation method;

    public DataSource(String microAgentName, MethodInvocation method) {
        this.microAgentName = microAgentName;
        this.method = method;
    }

    public String getMicroAgentName() {
        return microAgentName;
    }

    public MethodInvocation getMethod() {
        return method;
    }
}
