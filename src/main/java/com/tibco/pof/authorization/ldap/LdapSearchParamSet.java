package com.tibco.pof.authorization.ldap;

import com.tibco.pof.entity.AbstractEntity;

/**
 * An object of this class holds search parameters that are reused whenever LDAP service is used:
 * the Base DN for Searching, the filter for Finding Users and the filter for Finding Groups.
 */
public class LdapSearchParamSet extends AbstractEntity {

	// Log Category
	public static final String LOG_CATEGORY = "LdapSearchParamSet" ;

	protected String mBaseDN = null;    // where to begin search
    /**
     * Defaults used until a setter replaces them; the base DN has no default and stays null until
     * set.
     */
    protected String mUserSearch = "objectclass=person";
    protected String mGroupSearch = "objectclass=groupofuniquenames";
    
    @Override
    public final Class getEntityType() {
        return getEntityTypeClass();
    }
    
    public static Class getEntityTypeClass() {
        return LdapSearchParamSet.class;
    }

    public String getBaseDN() {
        return mBaseDN;
    }

    public void setBaseDN(String iBaseDN) {
        // Each setter flags the entity for storage before the field changes, even when the new
        // value equals the old one.
        markForStorage();
        mBaseDN = iBaseDN;
    }

    public String getUserSearch() {
        return mUserSearch;
    }

    public void setUserSearch(String iUserSearch) {
        markForStorage();
        mUserSearch = iUserSearch;
    }

    public String getGroupSearch() {
        return mGroupSearch;
    }

    public void setGroupSearch(String iGroupSearch) {
        markForStorage();
        mGroupSearch = iGroupSearch;
    }
}
