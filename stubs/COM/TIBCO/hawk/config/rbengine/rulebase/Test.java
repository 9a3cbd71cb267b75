// Stand-in for the monitoring agent's rulebase builder (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.config.rbengine.rulebase;

/** A condition on a rule's data and the actions taken while it holds; named after its operator at first. */
public class Test {
    private final ConsequenceAction[] actions;
    private final Operator operator;
    private String name;

    public Test(ConsequenceAction[] actions, Operator operator) {
        this.actions = actions == null ? new ConsequenceAction[0] : actions;
        this.operator = operator;
        this.name = String.valueOf(operator);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ConsequenceAction[] getConsequenceActions() {
        return actions;
    }

    public Operator getOperator() {
        return operator;
    }
}
