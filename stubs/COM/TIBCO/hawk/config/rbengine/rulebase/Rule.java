// Stand-in for the monitoring agent's rulebase builder (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.config.rbengine.rulebase;

/** A data source and the tests run on its data; named "agent:method" at first. */
public class Rule {
    private final DataSource dataSource;
    private final Test[] tests;
    private String name;

    public Rule(DataSource dataSource, Test[] tests) {
        this.dataSource = dataSource;
        this.tests = tests == null ? new Test[0] : tests;
        this.name = dataSource == null || dataSource.getMethod() == null ? "rule"
                : dataSource.getMicroAgentName() + ":" + dataSource.getMethod().getMethodName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public Test[] getTests() {
        return tests;
    }
}
