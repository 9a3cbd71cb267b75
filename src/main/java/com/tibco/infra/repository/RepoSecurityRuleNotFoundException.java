package com.tibco.infra.repository;

/**
 * This exception is generated when a rule on the server is not found
 */
public class RepoSecurityRuleNotFoundException
	extends RepoSecurityRuleException
{
    public RepoSecurityRuleNotFoundException( String ruleName, String priv) {
        // For example ("r1", "read") gives "r1 with privilege read is not found".
        super(ruleName, priv, ruleName + " with privilege " + priv + " is not found");
    }
}
