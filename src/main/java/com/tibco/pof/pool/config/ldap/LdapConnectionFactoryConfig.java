/*
 * Describes an LDAP connection pool: protocol version, URL, bind principal and credential, SSL
 * flag, alias dereferencing, a referral hop limit, and a set of referral servers held as
 * ReferralLdapConnectionFactoryConfig child entities. Referrals are added, looked up and removed
 * through the inherited child-entity methods, keyed by the referral type class.
 * getConnectionFactory turns all of this into one cached LdapConnectionFactory, converting each
 * referral child into a runtime ReferralLdapConnectionFactory on the way.
 */
package com.tibco.pof.pool.config.ldap;

import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.impl.PasswordCredentialList;
import com.tibco.pof.pool.config.AbstractConnectionFactoryConfig;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ldap.LdapConnectionFactory;
import com.tibco.runtime.pool.ldap.ReferralLdapConnectionFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import netscape.ldap.factory.JSSESocketFactory;

public class LdapConnectionFactoryConfig extends AbstractConnectionFactoryConfig
{
    // key under which referral child entities are added
    static protected final String REFERRAL_LDAP_CONNECTION =
	ReferralLdapConnectionFactoryConfig.class.getName()+':'+"referralLDAP";
    
    /**
     * Protocol version 3 is the default here, and the four-argument constructor also passes 3.
     */
    protected int mProtocolVersion = 3;
    protected String mURL = null;
    protected String mSecurityPrincipal = null;
    protected PasswordCredential mCredential = null;
    protected boolean mIsSSLConnection = false;
    protected List mRefURLList = new ArrayList(4);
    protected List mRefSecurityPrincipalList = new ArrayList(4);
    protected List mRefCredentialList = new PasswordCredentialList(4);
    /**
     * The default limit of 5 hops is copied into the runtime factory when that factory is built.
     */
    protected int mMaxRefHops = 5;
    protected boolean mDerefAlias = false;
    
    public LdapConnectionFactoryConfig()
    {
    }

    public LdapConnectionFactoryConfig(String url, String username, PasswordCredential password,
	    			boolean isSSL)
    {
   	this(3, url, username, password, isSSL);
    }

    public LdapConnectionFactoryConfig(int version, String url, String username, PasswordCredential password,
	    			boolean isSSL)
    {
	mProtocolVersion = version;
	mURL = url;
	mSecurityPrincipal = username;
	mCredential = password;
	mIsSSLConnection = isSSL;
    }
    
    public int getProtocolVersion()
    {
	return mProtocolVersion;
    }
    
    public void setProtocolVersion(int version)
    {
	mProtocolVersion = version;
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

    public boolean isSSLConnection()
    {
	return mIsSSLConnection;
    }
    
    public void setSSLConnection(boolean isSSL)
    {
	mIsSSLConnection = isSSL;
    }
    
    public boolean getDerefAlias()
    {
	return mDerefAlias;
    }
    
    public void setDerefAlias(boolean deref)
    {
	mDerefAlias = deref;
    }

    public int getMaxReferralHops()
    {
	return mMaxRefHops;
    }
    
    public void setMaxReferralHops(int hops)
    {
	mMaxRefHops = hops;
    }
    
    /**
     * Counts the referral children by fetching the full list from getReferralsList.
     */
    public int getReferralsSize()
    {
	return getReferralsList().size();
    }
    
    /**
     * Asks addChild for a child of the referral type under the REFERRAL_LDAP_CONNECTION key and
     * casts the result, so the caller can fill in its URL and credentials.
     */
    public ReferralLdapConnectionFactoryConfig addReferral()
    {
	return (ReferralLdapConnectionFactoryConfig) addChild(
			ReferralLdapConnectionFactoryConfig.getEntityTypeClass(), REFERRAL_LDAP_CONNECTION);
    }

    /**
     * Adds a referral child, then sets its URL, principal and credential before returning it.
     */
    public ReferralLdapConnectionFactoryConfig addReferral(String url, String username, PasswordCredential password)
    {
	ReferralLdapConnectionFactoryConfig ref = addReferral();
	
	ref.setURL(url);
	ref.setSecurityPrincipal(username);
	ref.setSecurityCredential(password);
	
	return ref;
    }

    
    /**
     * Looks up the referral child whose ID matches name. Returns false when none is found;
     * otherwise returns whatever removeChild reports.
     */
    public boolean removeReferral(String name)
    {
	ReferralLdapConnectionFactoryConfig referral = (ReferralLdapConnectionFactoryConfig)  getChildByID(
					ReferralLdapConnectionFactoryConfig.getEntityTypeClass(), name);
	
	if (referral != null)
	{
	    return removeReferral(referral);
	}
	return false;
    }

    public boolean removeReferral(ReferralLdapConnectionFactoryConfig referral)
    {
	return removeChild(referral);
    }
    /**
     * Walks the iterator from getReferrals and removes each referral it yields with one
     * removeReferral call.
     */
    public void removeAllReferrals()
    {
	Iterator iter = getReferrals();
	
	while (iter.hasNext())
	{
	    ReferralLdapConnectionFactoryConfig config = (ReferralLdapConnectionFactoryConfig) iter.next();
	    
	    removeReferral(config);
	}
    }
   
    public Iterator getReferrals()
    {
	return getReferralsList().iterator();
    }
    
    /**
     * Lists all children of the referral type. getReferrals and getReferralsSize both read through
     * this list.
     */
    public List getReferralsList()
    {
	return getChildren(ReferralLdapConnectionFactoryConfig.getEntityTypeClass());
    }

    
    /**
     * Builds a fresh list with one runtime ReferralLdapConnectionFactory per referral child, in
     * iteration order. With no referrals the list is empty.
     */
    protected List createRuntimeReferralsList()
    {
	Iterator iter = getReferrals();
	ReferralLdapConnectionFactory pickup = null;
	List referralList = new ArrayList(4);
	
	while (iter.hasNext())
	{
	    ReferralLdapConnectionFactoryConfig config = (ReferralLdapConnectionFactoryConfig) iter.next();
	    // A referral without a credential passes a null password (anonymous bind).
	    referralList.add(new ReferralLdapConnectionFactory(config.getURL(), config.getSecurityPrincipal(),
						config.getSecurityCredential() == null ? null : config.getSecurityCredential().getClearText()));
	}
	return referralList;
    }
    
    /**
     * Builds the factory once and caches it. It is created, named after this config, then given
     * the runtime referrals, the hop limit and the alias flag, in that order. Referrals or
     * settings changed after the first call are not applied to the cached factory.
     */
    public ConnectionFactory getConnectionFactory()
    {
	if (m_connectionFactory == null)
	{
	    // A null mCredential passes a null password (anonymous bind); with SSL off no socket factory is passed.
	    m_connectionFactory = new LdapConnectionFactory(mProtocolVersion, mURL, mSecurityPrincipal,
						mCredential == null ? null : mCredential.getClearText(),
						mIsSSLConnection?new JSSESocketFactory(null):null);
	    ((LdapConnectionFactory)m_connectionFactory).setName(getName());
	    ((LdapConnectionFactory)m_connectionFactory).addReferrals(createRuntimeReferralsList());
	    ((LdapConnectionFactory)m_connectionFactory).setMaxReferralHops(getMaxReferralHops());
	    ((LdapConnectionFactory)m_connectionFactory).setDerefAlias(getDerefAlias());
	}
	return m_connectionFactory;
    }
    
    /**
     * Joins URL and principal with a colon and appends ":ssl" when SSL is on. For URL "u" and
     * principal "p" that gives "u:p:ssl"; a null URL prints as "null".
     */
    public String toString()
    {
        return getURL()+":"+getSecurityPrincipal()+(mIsSSLConnection?":ssl":"");
    }
}
