/*
 * Stand-in (stubs/) for the maker's connection-pool library: a pooled directory-server connection over
 * the netscape LDAP SDK, with searches that hand results out one entry at a time, range reads of large
 * multi-valued attributes, bind checks and the server's vendor.
 */
package com.tibco.runtime.pool.ldap;

import com.tibco.runtime.pool.Connection;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ConnectionTestException;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.Vendor;
import com.tibco.sdk.tools.MTrace;
import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPUrl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class LdapConnection implements Connection {

    private static final String CATEGORY = "LdapConnection";
    private static final String AD_CAPABILITY = "1.2.840.113556.1.4.800";
    private static final String ADAM_CAPABILITY = "1.2.840.113556.1.4.1851";

    private final LdapConnectionFactory mFactory;
    private final LDAPConnection mConnection;
    private Vendor mVendor;

    LdapConnection(LdapConnectionFactory factory, LDAPConnection connection) {
        mFactory = factory;
        mConnection = connection;
    }

    public Object getHandle() {
        return mConnection;
    }

    public ConnectionFactory getConnectionFactory() {
        return mFactory;
    }

    /** Reads the root entry; a server that does not answer gives ServerNotAvailableException. */
    public void test() throws ServerNotAvailableException {
        try {
            if (!mConnection.isConnected()) {
                throw new LDAPException("not connected", LDAPException.SERVER_DOWN);
            }
            getRootEntryForConnection(mConnection);
        } catch (LDAPException e) {
            throw new ServerNotAvailableException("Directory connection failed its test: " + e, e);
        }
    }

    static boolean isServerDown(LDAPException e) {
        int rc = e.getLDAPResultCode();
        return rc == LDAPException.SERVER_DOWN || rc == LDAPException.CONNECT_ERROR
                || rc == LDAPException.UNAVAILABLE || rc == LDAPException.BUSY;
    }

    /** Logs the error; when it means the server is gone, throws ServerNotAvailableException. */
    public void processLDAPException(LDAPException e, MTrace logger, String stackTrace)
            throws ServerNotAvailableException {
        if (logger != null) {
            logger.debug("errorRole", CATEGORY, stackTrace, null);
        }
        if (isServerDown(e)) {
            throw new ServerNotAvailableException("Directory server not available: " + e, e);
        }
    }

    /** The vendor told by the root entry; servers that are not told apart count as SUN_LDAP. */
    public Vendor getVendorObject() throws ServerNotAvailableException {
        if (mVendor == null) {
            try {
                LDAPEntry root = getRootEntryForConnection(mConnection);
                String caps = values(root, "supportedCapabilities").toString();
                String vendorName = values(root, "vendorName").toString().toLowerCase();
                if (caps.contains(AD_CAPABILITY + ",") || caps.contains(AD_CAPABILITY + "]")) {
                    mVendor = LdapVendor.MICROSOFT_ADS_LDAP;
                } else if (caps.contains(ADAM_CAPABILITY)) {
                    mVendor = LdapVendor.MICROSOFT_ADAM_LDAP;
                } else if (vendorName.contains("novell")) {
                    mVendor = LdapVendor.NOVELL_LDAP;
                } else if (vendorName.contains("computer associates") || vendorName.contains("etrust")) {
                    mVendor = LdapVendor.ETRUST_LDAP;
                } else {
                    mVendor = LdapVendor.SUN_LDAP;
                }
            } catch (LDAPException e) {
                throw new ServerNotAvailableException("Cannot read the directory root entry: " + e, e);
            }
        }
        return mVendor;
    }

    private static List values(LDAPEntry entry, String name) {
        List list = new ArrayList();
        LDAPAttribute attr = entry == null ? null : entry.getAttribute(name);
        if (attr != null) {
            for (Enumeration e = attr.getStringValues(); e.hasMoreElements();) {
                list.add(e.nextElement());
            }
        }
        return list;
    }

    public static LDAPEntry getRootEntryForConnection(LDAPConnection connection) throws LDAPException {
        return connection.read("", new String[] {"*", "+", "namingContexts", "defaultNamingContext",
            "configurationNamingContext", "supportedCapabilities", "vendorName", "vendorVersion"});
    }

    /** The user search narrowed to the users that are not disabled, as the vendor marks them. */
    public static String getActiveUserSearch(Vendor vendor, String userSearch, LdapConnection connection) {
        if (userSearch == null || !(vendor instanceof LdapVendor)) {
            return userSearch;
        }
        return ((LdapVendor) vendor).getActiveUserSearch(userSearch);
    }

    /**
     * All values of the attribute, also when the server sends them in ranges
     * ("member;range=0-1499"): the following ranges are read from the entry until the last one.
     */
    public static List getAttributeValues(LDAPConnection connection, LDAPEntry entry, String name)
            throws LDAPException {
        List result = new ArrayList();
        if (name == null) {
            return result;
        }
        LDAPEntry current = entry;
        while (true) {
            LDAPAttribute ranged = null;
            for (Enumeration e = current.getAttributeSet().getAttributes(); e.hasMoreElements();) {
                LDAPAttribute a = (LDAPAttribute) e.nextElement();
                String n = a.getName();
                if (n.equalsIgnoreCase(name)) {
                    result.addAll(values(current, n));
                    return result;
                }
                if (n.toLowerCase().startsWith(name.toLowerCase() + ";range=")) {
                    ranged = a;
                }
            }
            if (ranged == null) {
                return result;
            }
            for (Enumeration e = ranged.getStringValues(); e.hasMoreElements();) {
                result.add(e.nextElement());
            }
            String range = ranged.getName().substring(name.length() + ";range=".length());
            String end = range.substring(range.indexOf('-') + 1);
            if (end.equals("*")) {
                return result;
            }
            int next = Integer.parseInt(end) + 1;
            String want = name + ";range=" + next + "-" + (next + LdapVendorMicrosoft.getLdapMaxValRange() - 1);
            current = connection.read(entry.getDN(), new String[] {want});
            if (current == null) {
                return result;
            }
        }
    }

    /** True when the DN binds with the password; an empty password never does (no anonymous bind). */
    public boolean isAuthenticated(String dn, String password) throws LDAPException {
        if (dn == null || dn.length() == 0 || password == null || password.length() == 0) {
            return false;
        }
        LDAPConnection ld = mFactory.connect();
        try {
            ld.authenticate(mFactory.getVersion(), dn, password);
            return true;
        } catch (LDAPException e) {
            if (e.getLDAPResultCode() == LDAPException.INVALID_CREDENTIALS
                    || e.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
                return false;
            }
            throw e;
        } finally {
            try {
                ld.disconnect();
            } catch (LDAPException ignore) {
            }
        }
    }

    /** Runs the search once; a base, filter or attribute the server rejects gives ConnectionTestException. */
    public void testSearchParameters(String baseDN, String filter, String[] attrs) throws ConnectionTestException {
        try {
            SearchIterator it = search(null, baseDN, filter, attrs, LDAPConnection.SCOPE_SUB, 1, null);
            try {
                if (it.hasNext()) {
                    it.next();
                }
            } finally {
                it.release();
            }
        } catch (LDAPException e) {
            throw (ConnectionTestException) new ConnectionTestException("Search test failed",
                    new Object[] {baseDN, filter, e.toString()}).initCause(e);
        } catch (LdapSearchException e) {
            LDAPException le = e.getLDAPException();
            if (le.getLDAPResultCode() != LDAPException.SIZE_LIMIT_EXCEEDED) {
                throw (ConnectionTestException) new ConnectionTestException("Search test failed",
                        new Object[] {baseDN, filter, le.toString()}).initCause(le);
            }
        }
    }

    /**
     * Searches below baseDN. A limit above 0 caps the number of entries: past it, next() throws a
     * search exception with SIZE_LIMIT_EXCEEDED. The sort attribute is not used.
     */
    public SearchIterator search(MTrace logger, String baseDN, String filter, String[] attrs, int scope,
                                 int limit, String sortAttribute) throws LDAPException {
        if (logger != null) {
            logger.debug("debugRole", CATEGORY, "search base=" + baseDN + " filter=" + filter + " limit=" + limit, null);
        }
        LDAPSearchConstraints cons = (LDAPSearchConstraints) mConnection.getSearchConstraints().clone();
        cons.setMaxResults(limit > 0 ? limit : 0);
        cons.setBatchSize(batchSize());
        return new SearchIterator(mConnection, mConnection.search(baseDN, scope, filter, attrs, false, cons));
    }

    /**
     * Searches as the URL says. A URL naming a host is searched on its own anonymous connection,
     * otherwise on this connection.
     */
    public SearchIterator search(MTrace logger, LDAPUrl url, int limit, String sortAttribute) throws LDAPException {
        if (url.getHost() == null || url.getHost().length() == 0) {
            return search(logger, url.getDN(), url.getFilter(), url.getAttributeArray(), url.getScope(), limit,
                    sortAttribute);
        }
        if (logger != null) {
            logger.debug("debugRole", CATEGORY, "search url=" + url.getUrl() + " limit=" + limit, null);
        }
        LDAPSearchConstraints cons = (LDAPSearchConstraints) mConnection.getSearchConstraints().clone();
        cons.setMaxResults(limit > 0 ? limit : 0);
        cons.setBatchSize(batchSize());
        return new SearchIterator(null, LDAPConnection.search(url, cons));
    }

    private int batchSize() {
        return mVendor instanceof LdapVendorMicrosoft ? LdapVendorMicrosoft.getLdapMaxPageSize() : 1;
    }

    public String toString() {
        return "LdapConnection[" + mFactory + "]";
    }

    /** An error met while reading the next search result. */
    public static class LdapSearchException extends Exception {

        private final LDAPException mException;

        public LdapSearchException(LDAPException exception) {
            super(exception);
            mException = exception;
        }

        public LDAPException getLDAPException() {
            return mException;
        }
    }

    /** The entries of one search, read as they arrive. */
    public static class SearchIterator {

        private final LDAPConnection mConnection;
        private LDAPSearchResults mResults;

        SearchIterator(LDAPConnection connection, LDAPSearchResults results) {
            mConnection = connection;
            mResults = results;
        }

        public boolean hasNext() {
            return mResults != null && mResults.hasMoreElements();
        }

        /** The next entry; a referral or error among the results comes as LdapSearchException. */
        public LDAPEntry next() throws LdapSearchException {
            try {
                return mResults.next();
            } catch (LDAPException e) {
                throw new LdapSearchException(e);
            }
        }

        /** Abandons the rest of the search. */
        public void release() throws LdapSearchException {
            LDAPSearchResults results = mResults;
            mResults = null;
            if (results != null && mConnection != null && results.hasMoreElements()) {
                try {
                    mConnection.abandon(results);
                } catch (LDAPException e) {
                    throw new LdapSearchException(e);
                }
            }
        }
    }
}
