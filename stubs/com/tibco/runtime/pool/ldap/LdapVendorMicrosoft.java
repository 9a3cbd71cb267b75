/*
 * Stand-in (stubs/) for the maker's connection-pool library: the Microsoft directory servers. They
 * return large multi-valued attributes in ranges ("member;range=0-1499") and leave out disabled
 * accounts through the userAccountControl bit 2.
 */
package com.tibco.runtime.pool.ldap;

public class LdapVendorMicrosoft extends LdapVendor {

    private static int sMaxPageSize = 1000;
    private static int sMaxValRange = 1500;

    LdapVendorMicrosoft(String key) {
        super(key);
    }

    /** Largest number of entries asked for in one search batch. */
    public static void setLdapMaxPageSize(int size) {
        sMaxPageSize = size;
    }

    static int getLdapMaxPageSize() {
        return sMaxPageSize;
    }

    /** Largest number of values asked for in one range read of a multi-valued attribute. */
    public static void setLdapMaxValRange(int range) {
        sMaxValRange = range;
    }

    static int getLdapMaxValRange() {
        return sMaxValRange;
    }

    String getActiveUserSearch(String userSearch) {
        String filter = userSearch.startsWith("(") ? userSearch : "(" + userSearch + ")";
        return "(&" + filter + "(!(userAccountControl:1.2.840.113556.1.4.803:=2)))";
    }
}
