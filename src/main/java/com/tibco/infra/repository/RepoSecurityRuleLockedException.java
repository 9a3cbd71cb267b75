package com.tibco.infra.repository;

/**
 * This exception is generated when a rule on the server is locked by
 * another client
 */
public class RepoSecurityRuleLockedException
	extends RepoSecurityRuleException
{
    /**
	 * locker of this exception
	 */
	private String locker;
    public RepoSecurityRuleLockedException(String locker, String ruleName, String priv) {
        // The locker appears in the message and is also kept separately for getLocker.
        super(ruleName, priv, ruleName + " is locked by user " + locker);
        this.locker = locker;
    }

    public String getLocker()
    {
        return locker;
    }
}
