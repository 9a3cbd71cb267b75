package com.tibco.infra.repository;

/**
 * This exception is generated when a rule with same exact rule name and
 * privilege already exists on the server
 */
public class RepoSecurityRuleExistsException
	extends RepoSecurityRuleException
{
    public RepoSecurityRuleExistsException( String ruleName, String priv) {
        // For example ("r1", "write") gives "rule r1 with privilege write already exists".
        super(ruleName, priv, "rule " + ruleName + " with privilege " + priv + " already exists");
    }
}
