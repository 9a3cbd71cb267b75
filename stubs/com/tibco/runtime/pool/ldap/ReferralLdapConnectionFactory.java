/*
 * Stand-in (stubs/) for the maker's connection-pool library: the credentials to bind with when a
 * referral leads to the directory server of the given URL.
 */
package com.tibco.runtime.pool.ldap;

import netscape.ldap.LDAPUrl;

import java.net.MalformedURLException;

public class ReferralLdapConnectionFactory {

    private final String mUrl;
    private final String mPrincipal;
    private final char[] mPassword;

    public ReferralLdapConnectionFactory(String url, String principal, char[] password) {
        mUrl = url;
        mPrincipal = principal;
        mPassword = password;
    }

    /** True when the URL of this referral names the given host and port. */
    boolean matches(String host, int port) {
        try {
            LDAPUrl u = LdapConnectionFactory.parseUrl(mUrl);
            return u.getHost() != null && u.getHost().equalsIgnoreCase(host) && u.getPort() == port;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    String getSecurityPrincipal() {
        return mPrincipal;
    }

    String getPassword() {
        return mPassword == null ? "" : new String(mPassword);
    }
}
