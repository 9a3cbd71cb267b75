// Stand-in for the monitoring agent's rulebase builder (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.config.rbengine.rulebase;

/** A named set of rules. */
public class Rulebase {
    private final String name;
    private final Rule[] rules;
    private String author;

    public Rulebase(String name, Rule[] rules) {
        this.name = name;
        this.rules = rules == null ? new Rule[0] : rules;
    }

    public String getName() {
        return name;
    }

    public Rule[] getRules() {
        return rules;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
