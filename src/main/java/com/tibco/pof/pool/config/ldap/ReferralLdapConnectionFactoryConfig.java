/*
 * Holds the URL, bind principal and password credential of one LDAP referral server as a child
 * entity of LdapConnectionFactoryConfig. The parent converts each such child into a runtime
 * referral factory when it builds its connection factory.
 */
package com.tibco.pof.pool.config.ldap;

import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.entity.AbstractChildEntity;

public class ReferralLdapConnectionFactoryConfig extends AbstractChildEntity
{
    public static final String LOG_CATEGORY = "ReferralLdapConnectionFactoryConfig";

    protected String mURL = null;
    protected String mSecurityPrincipal = null;
    protected PasswordCredential mCredential = null;
    
    public ReferralLdapConnectionFactoryConfig()
    {
    }
    
    /**
     * Final, and returns the same class as the static getEntityTypeClass. The parent uses that
     * class as the type key when adding, finding and listing referral children.
     */
    final public Class getEntityType()
    {
	return getEntityTypeClass();
    }
    
    static public Class getEntityTypeClass()
    {
	return ReferralLdapConnectionFactoryConfig.class;
    }
    
    public String getURL()
    {
	return mURL;
    }

    public void setURL(String url)
    {
	mURL = url;
    }

    public String getSecurityPrincipal()
    {
	return mSecurityPrincipal;
    }
    
    public void setSecurityPrincipal(String login)
    {
	mSecurityPrincipal = login;
    }

    public PasswordCredential getSecurityCredential()
    {
	return mCredential;
    }
    
    public void setSecurityCredential(PasswordCredential password)
    {
	mCredential = password;
    }

}
