/*
 * Stand-in (stubs/) for the maker's connection-pool library: opens directory-server connections with
 * the netscape LDAP SDK, bound as the given principal. Referrals are followed (up to the hop limit),
 * binding with the credentials of the matching referral entry, else with the factory's own.
 */
package com.tibco.runtime.pool.ldap;

import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.Connection;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ServerNotAvailableException;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPRebind;
import netscape.ldap.LDAPRebindAuth;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSocketFactory;
import netscape.ldap.LDAPUrl;
import netscape.ldap.LDAPv2;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class LdapConnectionFactory implements ConnectionFactory {

    private final int mVersion;
    private final String mUrl;
    private final String mPrincipal;
    private final char[] mPassword;
    private final LDAPSocketFactory mSocketFactory;
    private final List mReferrals = new ArrayList();
    private int mMaxReferralHops = 5;
    private boolean mDerefAlias = false;
    private String mName;

    public LdapConnectionFactory(int version, String url, String principal, char[] password,
                                 LDAPSocketFactory socketFactory) {
        mVersion = version;
        mUrl = url;
        mPrincipal = principal;
        mPassword = password;
        mSocketFactory = socketFactory;
    }

    public void setName(String name) {
        mName = name;
    }

    public void addReferrals(List referrals) {
        mReferrals.addAll(referrals);
    }

    public void setMaxReferralHops(int hops) {
        mMaxReferralHops = hops;
    }

    public void setDerefAlias(boolean derefAlias) {
        mDerefAlias = derefAlias;
    }

    public String getSecurityPrincipal() {
        return mPrincipal;
    }

    static LDAPUrl parseUrl(String url) throws MalformedURLException {
        if (url.indexOf("://") < 0) {
            url = "ldap://" + url;
        }
        return new LDAPUrl(url);
    }

    /** A connected LDAPConnection on the factory's server, not bound yet. */
    LDAPConnection connect() throws LDAPException {
        LDAPUrl u;
        try {
            u = parseUrl(mUrl);
        } catch (MalformedURLException e) {
            throw new LDAPException("Bad directory URL " + mUrl, LDAPException.PARAM_ERROR);
        }
        LDAPConnection ld = mSocketFactory != null ? new LDAPConnection(mSocketFactory) : new LDAPConnection();
        LDAPSearchConstraints cons = ld.getSearchConstraints();
        cons.setReferrals(true);
        cons.setHopLimit(mMaxReferralHops);
        cons.setRebindProc(new LDAPRebind() {
            public LDAPRebindAuth getRebindAuthentication(String host, int port) {
                for (Object o : mReferrals) {
                    ReferralLdapConnectionFactory ref = (ReferralLdapConnectionFactory) o;
                    if (ref.matches(host, port)) {
                        return new LDAPRebindAuth(ref.getSecurityPrincipal(), ref.getPassword());
                    }
                }
                return new LDAPRebindAuth(mPrincipal, password());
            }
        });
        cons.setDereference(mDerefAlias ? LDAPv2.DEREF_ALWAYS : LDAPv2.DEREF_NEVER);
        ld.setConstraints(cons);
        ld.connect(u.getHost(), u.getPort());
        return ld;
    }

    public Connection allocate() throws AllocationException, ServerNotAvailableException {
        LDAPConnection ld = null;
        try {
            ld = connect();
            ld.authenticate(mVersion, mPrincipal == null ? "" : mPrincipal, password());
            return new LdapConnection(this, ld);
        } catch (LDAPException e) {
            if (ld != null) {
                try {
                    ld.disconnect();
                } catch (LDAPException ignore) {
                }
            }
            if (LdapConnection.isServerDown(e)) {
                throw new ServerNotAvailableException("Cannot reach directory server " + mUrl + ": " + e, e);
            }
            throw new AllocationException(this, e);
        }
    }

    public void destroy(Connection connection) {
        try {
            ((LDAPConnection) connection.getHandle()).disconnect();
        } catch (LDAPException | RuntimeException ignore) {
        }
    }

    private String password() {
        return mPassword == null ? "" : new String(mPassword);
    }

    int getVersion() {
        return mVersion;
    }

    public String toString() {
        return (mName != null ? mName + " " : "") + mUrl;
    }
}
