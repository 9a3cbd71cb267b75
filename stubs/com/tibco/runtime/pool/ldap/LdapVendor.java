/*
 * Stand-in (stubs/) for the maker's connection-pool library: the kinds of directory server, told apart
 * by the root entry (vendorName, supportedCapabilities).
 */
package com.tibco.runtime.pool.ldap;

import com.tibco.runtime.pool.Vendor;

public class LdapVendor implements Vendor {

    public static final LdapVendor SUN_LDAP = new LdapVendor("SUN");
    public static final LdapVendor NOVELL_LDAP = new LdapVendor("NOVELL");
    public static final LdapVendor ETRUST_LDAP = new LdapVendor("ETRUST");
    public static final LdapVendor MICROSOFT_ADS_LDAP = new LdapVendorMicrosoft("MICROSOFT_ADS");
    public static final LdapVendor MICROSOFT_ADAM_LDAP = new LdapVendorMicrosoft("MICROSOFT_ADAM");

    private static final LdapVendor[] ALL = {
        SUN_LDAP, NOVELL_LDAP, ETRUST_LDAP, MICROSOFT_ADS_LDAP, MICROSOFT_ADAM_LDAP
    };

    private final String mKey;

    protected LdapVendor(String key) {
        mKey = key;
    }

    public String getVendorKey() {
        return mKey;
    }

    /** The vendor of a key from getVendorKey, or null for an unknown key. */
    public static LdapVendor getVendor(String key) {
        for (LdapVendor v : ALL) {
            if (v.mKey.equals(key)) {
                return v;
            }
        }
        return null;
    }

    /** The filter that finds the active (not disabled) users among those the user search finds. */
    String getActiveUserSearch(String userSearch) {
        return userSearch;
    }

    public String toString() {
        return mKey;
    }
}
