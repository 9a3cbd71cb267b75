package com.tibco.infra.repository;

/**
 * This exception is an Repository security rule related exception
 */
public class RepoSecurityRuleException
	extends RepoSecurityException
{
    /**
	 * rule name of this exception
	 */
	private String ruleName;
    /**
	 * rule privilege of this exception
	 */
	private String priv;

    public RepoSecurityRuleException( String ruleName, String priv, String message) {
        // The rule name and privilege are kept apart from the message so callers can read them
        // without parsing text.
        super(message);
        this.ruleName = ruleName;
        this.priv = priv;
     }

    public String getRuleName()
    {
        return ruleName;
    }

    public String getPriv()
    {
        return priv;
    }
}
