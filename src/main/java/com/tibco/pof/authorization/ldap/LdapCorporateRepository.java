package com.tibco.pof.authorization.ldap;

import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CorpUser;
import com.tibco.pof.authorization.Group;
import com.tibco.pof.authorization.impl.AbstractCorporateRepository;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.log.Logger;
import com.tibco.pof.pool.config.ConnectionFactoryConfig;
import com.tibco.pof.pool.config.ConnectionPoolImplConfig;
import com.tibco.pof.pool.config.ObjectPoolImplConfig;
import com.tibco.pof.pool.config.ldap.LdapConnectionFactoryConfig;
import com.tibco.pof.util.AbstractStreamingIterator;
import com.tibco.pof.util.CompositeSearchableCollection;
import com.tibco.pof.util.SearchableCollection;
import com.tibco.pof.util.StreamingIterator;
import com.tibco.pof.util.ldap.LDAPDNCompliant;
import com.tibco.pof.util.ldap.LDAPUtils;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.Connection;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ConnectionPool;
import com.tibco.runtime.pool.ConnectionTestException;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.Vendor;
import com.tibco.runtime.pool.ldap.LdapConnection;
import com.tibco.runtime.pool.ldap.LdapVendor;
import com.tibco.runtime.pool.ldap.LdapVendorMicrosoft;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPReferralException;
import netscape.ldap.LDAPUrl;
import netscape.ldap.util.DN;

public class LdapCorporateRepository extends AbstractCorporateRepository {
    public static final String LOG_CATEGORY = "LdapCorporateRepository";

    // LdapSearchParamSet is not a top level entity. 
    //   Therefore addChild requires this pair.
    protected static final String LDAP_SEARCH_PARAM_SET = 
        new StringBuilder().append(LdapSearchParamSet.class.getName())
                           .append(':')
                           .append("searchParamSet")
                           .toString();

    public static final Vendor DEF_LDAP_VENDOR = LdapVendor.SUN_LDAP;

    protected static final String DEF_CORP_REPO_NAME = "Corporate LDAP Repository";
    protected static final String DEF_CONNECTION_FACTORY_NAME = "Corporate LDAP";
    protected static final String SUFFIX_CACHE_CONNECTION_POOL_NAME = " - Connection Pool for Caching";
    protected static final String SUFFIX_AUTHEN_CONNECTION_POOL_NAME = " - Connection Pool for User Authentication";
    protected static final String SUFFIX_SYNC_CONNECTION_POOL_NAME = " - Connection Pool for Synchronization";

    public static final String DEF_SUN_ONE_USER_SEARCH = "objectclass=person";
    public static final String DEF_SUN_ONE_USER_NAME_ATTRIBUTE = "uid";
    public static final String DEF_SUN_ONE_USER_GUID_ATTRIBUTE = null;          
    public static final String DEF_SUN_ONE_GROUP_SEARCH = "objectclass=groupofuniquenames";
    public static final String DEF_SUN_ONE_GROUP_NAME_ATTRIBUTE = "cn";
    public static final String DEF_SUN_ONE_GROUP_MEMBERSHIP_ATTRIBUTE = "uniquemember";
    public static final String DEF_SUN_ONE_GROUP_MEMBER_URL_ATTRIBUTE = "memberurl";
    public static final String DEF_SUN_ONE_GROUP_GUID_ATTRIBUTE = null;

    public static final String DEF_NOVELL_EDIR_USER_SEARCH = "objectclass=person";
    public static final String DEF_NOVELL_EDIR_USER_NAME_ATTRIBUTE = "cn";
    public static final String DEF_NOVELL_EDIR_USER_GUID_ATTRIBUTE = null;      
    public static final String DEF_NOVELL_EDIR_GROUP_SEARCH = "objectclass=groupofnames";
    public static final String DEF_NOVELL_EDIR_GROUP_NAME_ATTRIBUTE = "cn";
    public static final String DEF_NOVELL_EDIR_GROUP_MEMBERSHIP_ATTRIBUTE = "uniquemember";
    public static final String DEF_NOVELL_EDIR_GROUP_MEMBER_URL_ATTRIBUTE = "memberurl";
    public static final String DEF_NOVELL_EDIR_GROUP_GUID_ATTRIBUTE = null;        

    public static final String DEF_MICROSOFT_ADS_USER_SEARCH = "objectclass=user";
    public static final String DEF_MICROSOFT_ADS_USER_NAME_ATTRIBUTE = "sAMAccountName";
    public static final String DEF_MICROSOFT_ADS_USER_GUID_ATTRIBUTE = "objectguid";
    public static final String DEF_MICROSOFT_ADS_GROUP_SEARCH = "objectclass=group";
    public static final String DEF_MICROSOFT_ADS_GROUP_NAME_ATTRIBUTE = "cn";
    public static final String DEF_MICROSOFT_ADS_GROUP_MEMBERSHIP_ATTRIBUTE = "member";
    public static final String DEF_MICROSOFT_ADS_GROUP_MEMBER_URL_ATTRIBUTE = "memberurl";
    public static final String DEF_MICROSOFT_ADS_GROUP_GUID_ATTRIBUTE = "objectguid";

    public static final String DEF_MICROSOFT_ADAM_USER_SEARCH = "objectclass=user";
    public static final String DEF_MICROSOFT_ADAM_USER_NAME_ATTRIBUTE = "cn";
    public static final String DEF_MICROSOFT_ADAM_USER_GUID_ATTRIBUTE = "objectguid";
    public static final String DEF_MICROSOFT_ADAM_GROUP_SEARCH = "objectclass=group";
    public static final String DEF_MICROSOFT_ADAM_GROUP_NAME_ATTRIBUTE = "cn";
    public static final String DEF_MICROSOFT_ADAM_GROUP_MEMBERSHIP_ATTRIBUTE = "member";
    public static final String DEF_MICROSOFT_ADAM_GROUP_MEMBER_URL_ATTRIBUTE = "memberurl";
    public static final String DEF_MICROSOFT_ADAM_GROUP_GUID_ATTRIBUTE = "objectguid";

    public static final String DEF_CA_ETRUST_USER_SEARCH = "objectclass=inetOrgPerson";
    public static final String DEF_CA_ETRUST_USER_NAME_ATTRIBUTE = "cn";
    public static final String DEF_CA_ETRUST_USER_GUID_ATTRIBUTE = null;
    public static final String DEF_CA_ETRUST_GROUP_SEARCH = "objectclass=groupofuniquenames";
    public static final String DEF_CA_ETRUST_GROUP_NAME_ATTRIBUTE = "cn";
    public static final String DEF_CA_ETRUST_GROUP_MEMBERSHIP_ATTRIBUTE = "uniquemember";
    public static final String DEF_CA_ETRUST_GROUP_MEMBER_URL_ATTRIBUTE = "memberurl";
    public static final String DEF_CA_ETRUST_GROUP_GUID_ATTRIBUTE = null;

    // Attributes used in LDAP normalization
    public static final String ATTR_ENTRY_DN = "entrydn";
    // entity store properties read by the constructor
    public static final String PROPERTY_CORP_LDAP_MAX_PAGE_SIZE = "CorpLdapMaxPageSize";
    public static final String PROPERTY_CORP_LDAP_MAX_VAL_RANGE = "CorpLdapMaxValRange";


    protected String mUserNameAttribute = DEF_SUN_ONE_USER_NAME_ATTRIBUTE;
    protected String mUserGuidAttribute = DEF_SUN_ONE_USER_GUID_ATTRIBUTE;
    protected String mGroupNameAttribute = DEF_SUN_ONE_GROUP_NAME_ATTRIBUTE;
    protected String mGroupMembershipAttribute = DEF_SUN_ONE_GROUP_MEMBERSHIP_ATTRIBUTE;
    protected String mGroupMemberURLAttribute = DEF_SUN_ONE_GROUP_MEMBER_URL_ATTRIBUTE;
    protected String mGroupGuidAttribute = DEF_SUN_ONE_GROUP_GUID_ATTRIBUTE;

    // The first element is the baseDN of the first search param set;
    //   kept for backward compatibility and converted to a LdapSearchParamSet when needed.
    protected List mBaseDNList = new ArrayList();

    protected String mUserSearch = DEF_SUN_ONE_USER_SEARCH;
    protected String mGroupSearch = DEF_SUN_ONE_GROUP_SEARCH;

    protected boolean mOptimisticMembershipAllowed = true;

    // Allow construction of user names similar to AD: <DomainNetBIOSName>\<DomainUserName>
    // else we just use the LDAP-RDN-like name
    protected boolean mUseNetBIOSDomainBasedNames = false;

    protected String mVendorKey = null;
    protected transient Vendor mVendorObject = null;
    
    public static transient boolean DEBUG_GROUP_HIERARCHY = true; 
    public transient boolean loadedPools = false;
    
    static {
    	DEBUG_GROUP_HIERARCHY = Boolean.valueOf(System.getProperty("DEBUG_GROUP_HIERACHY", "false")).booleanValue();
    }
    
    public LdapCorporateRepository () {
    	java.util.Properties entityStoreProperties = null; 
    	try {
			entityStoreProperties = EntityStoreManager.getEntityStoreProperties(AuthorizationDomain.getDefaultRelativeEntityStorePath());
			String maxPageSizeProperty = entityStoreProperties.getProperty(PROPERTY_CORP_LDAP_MAX_PAGE_SIZE);
			int ldapMaxPageSize = Integer.parseInt(maxPageSizeProperty);
			getLogger().debug("debugRole", getLogCategory(), "LdapMaxPageSize = " + ldapMaxPageSize, null);
			LdapVendorMicrosoft.setLdapMaxPageSize(ldapMaxPageSize);
		} catch (NumberFormatException e) {
			// property missing or invalid - keep the default
		} catch (IOException e) {
			// properties not readable - keep the default
		}
		try {
			if (null != entityStoreProperties) {
				String maxValRangeProperty = entityStoreProperties
						.getProperty(PROPERTY_CORP_LDAP_MAX_VAL_RANGE);
				int ldapMaxValRange = Integer.parseInt(maxValRangeProperty);
				getLogger().debug("debugRole", getLogCategory(),
						"LdapMaxValRange = " + ldapMaxValRange, null);
				LdapVendorMicrosoft.setLdapMaxValRange(ldapMaxValRange);
			}
		} catch (NumberFormatException e) {
			// property missing or invalid - keep the default
		}
    }

    protected void performInit()  {
        // Init all we need for NetBIOS domain name resolution.
        getNetBIOSDomainNamesMap();
    }

    protected LdapNetBIOSDomainNamesMap getNetBIOSDomainNamesMap() {
        LdapNetBIOSDomainNamesMap nbdMap = LdapNetBIOSDomainNamesMap.instance();
        if ( ! nbdMap.isInitialized()) {
            initializeNetBIOSDomainNamesMap(nbdMap);
        }
        return nbdMap;
    }

    protected void initializeNetBIOSDomainNamesMap(LdapNetBIOSDomainNamesMap nbdMap) {
        // Only MS AD initializes the map.
        if ( ! isUsingNetBIOSDomainBasedNames()) {
            return;
        }
    
        if (getVendorObject() != LdapVendor.MICROSOFT_ADS_LDAP) {
            return;
        }

        ConnectionPool cPool = null;
        Connection conn = null;
        try {
            cPool = getCacheConnectionPool();
            conn = cPool.getConnection();
            nbdMap.initialize((LDAPConnection) conn.getHandle());
        } finally {
            if (cPool != null && conn != null) {
                cPool.returnObject(conn);
            }
        }
    }

    // 
    // Method overrides
    // 
    public boolean isCorpObjectGuidExposed() {
        return (getVendorObject() == LdapVendor.MICROSOFT_ADS_LDAP 
                || getVendorObject() == LdapVendor.MICROSOFT_ADAM_LDAP);
    }

    public boolean isUsingNetBIOSDomainBasedNames() {
        return mUseNetBIOSDomainBasedNames;
    }

    public void setUseNetBIOSDomainBasedNames(boolean useNetBIOSDomainBasedNames) {
        mUseNetBIOSDomainBasedNames = useNetBIOSDomainBasedNames;
    }


    public Vendor getVendorObject() 
            throws AllocationException, ServerNotAvailableException {
        if (mVendorObject == null) {
            if (mVendorKey == null) {
                mVendorObject = findVendorObject();
                mVendorKey = (mVendorObject != null ? mVendorObject.getVendorKey() : null);
            }
            else {
                mVendorObject = LdapVendor.getVendor(mVendorKey);
            }
        }
        return mVendorObject;
    }

    public void setVendorObject(Vendor vendor) {
        mVendorKey = vendor != null ? vendor.getVendorKey() : null;
        mVendorObject = null;   // forces lookup on get
    }

    protected Vendor findVendorObject() 
            throws AllocationException, ServerNotAvailableException {
        // ask a pooled connection for its vendor
        ConnectionPool cPool = null;
        LdapConnection conn = null;
        try {
            cPool = getCacheConnectionPool();
            conn = (LdapConnection) cPool.getConnection();
            return conn.getVendorObject();
        } finally {
            if (cPool != null && conn != null) {
                cPool.returnObject(conn);
            }
        }
    }
    
    public String getPropertyValue(Map props, String name) {
        Object value = props.get(name);
        if (value instanceof String) {
            return (String) value;
        }
        else if (value instanceof List) {
            List values = (List) value;
            value = values.get(0);
            if (value instanceof String) {
                return (String) value;
            }
        }
        return null;
    }
    
    
    // 
    // Resolve Corporate Groups
    // 
    public boolean isGroupCacheRealtimePossible() {
        return false;
    }

    public void findGroups(Map groupsByID, Map membershipsByID)
            throws ServerNotAvailableException, AllocationException {
        ConnectionPool cPool = null;
        Connection conn = null;
        try {
            cPool = getCacheConnectionPool();
            conn = cPool.getConnection();
            Map childGroupIDMap = new HashMap(1024);
            findGroups(cPool, conn, groupsByID, childGroupIDMap);
            findGroupHierarchy(cPool, conn, groupsByID, membershipsByID, childGroupIDMap);
        } catch (LDAPException e) {
           try {
                ((LdapConnection) conn).processLDAPException(e, getLogger(),Logger.getExceptionStackTrace(e));
           } catch (ServerNotAvailableException ex) {
                cPool.markServerDownIfRequired(e, conn);
                throw ex;
           }
        } finally {
            if (cPool != null && conn != null) {
                cPool.returnObject(conn);
            }
        }
    }

    protected void findGroups(ConnectionPool cPool, Connection conn, 
                              Map groupsByID, Map childGroupIDMap)
            throws LDAPException, ServerNotAvailableException, AllocationException {
        for (Iterator i = getSearchParamSets().iterator(); i.hasNext();) {
            LdapSearchParamSet sps = (LdapSearchParamSet) i.next();
            String groupSearch = sps.getGroupSearch();
            if (groupSearch != null && ! groupSearch.equals("")) {
                findGroups(cPool, conn, groupsByID, childGroupIDMap, sps.getBaseDN(), groupSearch);
            }
        }
    }

    protected void findGroups(ConnectionPool cPool, Connection conn, 
                              Map groupsByID, Map childGroupIDMap,
                              String baseDN, String groupSearch)
            throws LDAPException, ServerNotAvailableException, AllocationException {
        // Get all Groups
        String[] attrs = getGroupAttributesToRead(getGroupHierarchyByMembership());
        LdapConnection.SearchIterator searchResults = 
                ((LdapConnection) conn).search(getLogger(), baseDN, groupSearch, 
                                               attrs, LDAPConnection.SCOPE_SUB, 0, 
                                               getGroupNameAttribute());
        LDAPConnection ldapConn = (LDAPConnection) conn.getHandle();
        while (searchResults.hasNext()) {
            try {
                LDAPEntry aLdapEntry = (LDAPEntry) searchResults.next();
                if (aLdapEntry == null) {
                    continue;
                }
                Group aGroup = LdapGroup.createGroup(this, aLdapEntry);
                if (aGroup == null) {
                    continue;
                }
                groupsByID.put(aGroup.getID(), aGroup);
                
                // collect the normalized member IDs of the group
                if (getGroupHierarchyByMembership()) {
                    List ids = LdapConnection.getAttributeValues(ldapConn, aLdapEntry, getGroupMembershipAttribute());
                    Set normalizedIDs = new HashSet();
                    for (Iterator idsIt = ids.iterator(); idsIt.hasNext();) {
                        String id = (String) idsIt.next();
                        normalizedIDs.add(LdapGroup.normalizeID(id));
                    }
                    childGroupIDMap.put(aGroup.getID(), normalizedIDs);
                }
            }
            catch (LdapConnection.LdapSearchException lse) {
                LDAPException ex = lse.getLDAPException();
                if (ex != null) {
                    // referrals are logged and ignored
                    if (ex instanceof LDAPReferralException) {
                        LDAPReferralException referral = (LDAPReferralException) ex;
                        LDAPUrl[] urls = referral.getURLs();
                        StringBuffer strBuf = new StringBuffer("Warning, Referral received and ignored - Referral URLS:");
                        for (int u = 0; u < urls.length; u++) {
                            strBuf.append("  ").append(urls[u].getUrl());
                        }
                        getLogger().debug("debugRole", getLogCategory(), strBuf.toString(), null);
                    }
                    else {
                        try {
                            ((LdapConnection) conn).processLDAPException(ex, getLogger(),Logger.getExceptionStackTrace(ex));
                        } catch (ServerNotAvailableException ex2) {
                            cPool.markServerDownIfRequired(ex, conn);
                            throw ex2;
                        }
                    }
                }
            }
        }
    }
    
    protected String[] getGroupAttributesToRead() {
        return getGroupAttributesToRead(false);
    }

    protected String[] getGroupAttributesToRead(boolean fForcedExtraGroupAttributes) {
        String[] attrs = null;
        if (fForcedExtraGroupAttributes) {
            if (isCorpObjectGuidExposed() && getGroupGuidAttribute() != null) {
                attrs = new String[] {
                    getGroupNameAttribute(), getGroupMemberURLAttribute(),
                    getGroupMembershipAttribute(), getGroupGuidAttribute()};
            }
            else {
                attrs = new String[] {
                    getGroupNameAttribute(), getGroupMemberURLAttribute(), 
                    getGroupMembershipAttribute()};
            }
        } else if (isCorpObjectGuidExposed() && getGroupGuidAttribute() != null) {
            attrs = new String[] {
                getGroupNameAttribute(), getGroupMemberURLAttribute(),
                getGroupGuidAttribute()};
        } else {
            attrs = new String[] {
                getGroupNameAttribute(), getGroupMemberURLAttribute()};
        }
        return attrs;
    }

    /**
     * Resolves the parent-child relationship between groups.
     * If getGroupHierarchyByMembership() is false then the parent groups
     * of each group are queried.
     *
     * @param groupsByID - Groups found.
     */
    public void findGroupHierarchy(Map groupsByID, Map membershipsByID, Map childGroupIDMap) 
            throws LDAPException, ServerNotAvailableException, AllocationException {
        ConnectionPool cPool = null;
        Connection conn = null;
        try {
            cPool = getCacheConnectionPool();
            conn = cPool.getConnection();
            findGroupHierarchy(cPool, conn, groupsByID, membershipsByID, childGroupIDMap);
        } finally {
            if (cPool != null && conn != null) {
                cPool.returnObject(conn);
            }
        }
    }

    protected void findGroupHierarchy(ConnectionPool cPool, Connection conn, 
                                      Map groupsByID, Map membershipsByID, Map childGroupIDMap) 
            throws LDAPException, ServerNotAvailableException, AllocationException {
        // true: child groups are inferred from the loaded membership attribute values;
        // false: the parent groups of each group are queried.
        boolean fGroupHierarchyByMembership = getGroupHierarchyByMembership();
        Logger.getLogger().debug("infoRole", getLogCategory(),
            "For Group Hierarchy computation: " + (fGroupHierarchyByMembership  ? "Loading Membership and comping in Memory" : "Querying for Parent Groups of each Group"),
             null);
        if(fGroupHierarchyByMembership ){
            membershipsByID.putAll(groupsByID);
            for (Iterator i = childGroupIDMap.keySet().iterator(); i.hasNext();) {
                String parentGroupID = (String) i.next();
                LdapGroup parentGroup = (LdapGroup) groupsByID.get(parentGroupID);
                if (parentGroup == null) {
                    throw new RuntimeException("Could not find parent group (" + parentGroupID + ") in the groups list");
                }

                // gather childIDs
                StringBuffer groupMembers = new StringBuffer();
                if(DEBUG_GROUP_HIERARCHY) {
                    groupMembers.append("Children of Group (" + parentGroupID + "): ");
                }
                for (Iterator j = ((Set)childGroupIDMap.get(parentGroupID)).iterator(); j.hasNext();) {
                    String memberID = (String) j.next();
                    if (childGroupIDMap.containsKey(memberID)) {
                        String childGroupID = memberID;
                        LdapGroup childGroup = (LdapGroup) groupsByID.get(childGroupID);
                        if (childGroup == null) {
                            throw new RuntimeException("Could not find group (" + childGroupID + ") in the groups list");
                        }
                        parentGroup.addStaticChildGroup(childGroup);
                        membershipsByID.remove(childGroup.getID());
                        if(DEBUG_GROUP_HIERARCHY) {
                            groupMembers.append(" [" + childGroupID + "]");
                        }
                    }
                }
                if(DEBUG_GROUP_HIERARCHY) {
                    getLogger().debug("debugRole", getLogCategory(), groupMembers.toString(), null);
                }
            }
        }
        else{
            // otherwise query the parents of each group
            Iterator iter = groupsByID.values().iterator();
            membershipsByID.putAll(groupsByID);
            while (iter.hasNext()) {
                LdapGroup aGroup = (LdapGroup) iter.next();
                findGroupParents(cPool, conn, aGroup, groupsByID, membershipsByID);
            }
        }
    }

    // Finds the groups whose membership attribute contains the given group's DN
    //   and adds the group to them as a static child.
    protected void findGroupParents(ConnectionPool cPool, Connection conn,
                                    LdapGroup group, Map groupsByID, Map membershipsByID)
            throws LDAPException, ServerNotAvailableException, AllocationException {
        for (Iterator i = getSearchParamSets().iterator(); i.hasNext();) {
            LdapSearchParamSet sps = (LdapSearchParamSet) i.next();
            String groupSearch = sps.getGroupSearch();
            if (groupSearch != null && ! groupSearch.equals("")) {
                findGroupParents(cPool, conn, group, groupsByID, membershipsByID,
                                 sps.getBaseDN(), groupSearch);
            }
        }
    }

    protected void findGroupParents(ConnectionPool cPool, Connection conn,
                                    LdapGroup group, Map groupsByID, Map membershipsByID,
                                    String baseDN, String groupSearch)
            throws LDAPException, ServerNotAvailableException, AllocationException {
        String finalSrchStr = prepCombinedFilter("&", groupSearch,
                                                 getGroupMembershipAttribute() + "=" +
                                                 LDAPDNCompliant.escapeRDN(group.getID()));
        LdapConnection.SearchIterator searchResults = 
            ((LdapConnection) conn).search(getLogger(), baseDN, finalSrchStr, 
                                           new String[] {}, LDAPConnection.SCOPE_SUB, 0, 
                                           getGroupNameAttribute());

        while (searchResults.hasNext()) {
            try {
                LDAPEntry aLdapEntry = (LDAPEntry) searchResults.next();
                if (aLdapEntry == null) {
                    continue;
                }
                String parentGroupID = LdapGroup.normalizeID(aLdapEntry.getDN());
                if (parentGroupID != null) {
                    LdapGroup parentGroup = (LdapGroup) groupsByID.get(parentGroupID);
                    if (parentGroup == null) {
                        throw new RuntimeException("Could not find parent group (" + parentGroupID +
                                                   ") for the group (" + group.getID() + ") in the groups list");
                    }
                    parentGroup.addStaticChildGroup(group);
                    if(DEBUG_GROUP_HIERARCHY) {
                        getLogger().debug("debugRole", getLogCategory(),
                             "Found Parent Group (" + parentGroupID + ") for group (" + group.getID() + ")",
                             null);
                    }
                    // a group with a parent is no longer a top level group
                    membershipsByID.remove(group.getID());
                }
            }
            catch (LdapConnection.LdapSearchException lse) {
                LDAPException ex = lse.getLDAPException();
                if (ex != null) {
                    // referrals are logged and ignored
                    if (ex instanceof LDAPReferralException) {
                        LDAPReferralException referral = (LDAPReferralException) ex;
                        LDAPUrl[] urls = referral.getURLs();
                        StringBuffer strBuf = new StringBuffer("Warning, Referral received and ignored - Referral URLS:");
                        for (int u = 0; u < urls.length; u++) {
                            strBuf.append("  ").append(urls[u].getUrl());
                        }
                        getLogger().debug("debugRole", getLogCategory(), strBuf.toString(), null);
                    }
                    else {
                        try {
                            ((LdapConnection) conn).processLDAPException(ex, getLogger(),Logger.getExceptionStackTrace(ex));
                        } catch (ServerNotAvailableException ex2) {
                            cPool.markServerDownIfRequired(ex,conn);
                            throw ex2;
                        }
                    }
                }
            }
        }
    }

    public Group findGroupByID(String id)
            throws ServerNotAvailableException, AllocationException {
        ConnectionPool cPool = null;
        Connection conn = null;
        try {
            cPool = getCacheConnectionPool();
            conn = cPool.getConnection();
            return findGroupByID(cPool, conn, id);
        } catch (LDAPException e) {
            try {
                ((LdapConnection) conn).processLDAPException(e, getLogger(),Logger.getExceptionStackTrace(e));
            } catch (ServerNotAvailableException ex) {
                cPool.markServerDownIfRequired(e,conn);
                throw ex;
            }
        } finally {
            if (cPool != null && conn != null) {
                cPool.returnObject(conn);
            }
        }
        return null;
    }

    protected Group findGroupByID(ConnectionPool cPool, Connection conn, String id) 
            throws LDAPException {
        for (Iterator i = getSearchParamSets().iterator(); i.hasNext();) {
            LdapSearchParamSet sps = (LdapSearchParamSet) i.next();
            String groupSearch = sps.getGroupSearch();
            if (groupSearch != null && ! groupSearch.equals("")) {
                Group result = findGroupByID(cPool, conn, id, sps.getBaseDN(), groupSearch);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    protected Group findGroupByID(ConnectionPool cPool, Connection conn, 
                                  String id, String baseDN, String groupSearch) 
            throws LDAPException {
        // the group ID (its DN) is used as the search base
        LdapConnection.SearchIterator searchResults = 
                ((LdapConnection) conn).search(getLogger(), id, groupSearch, getGroupAttributesToRead(), 
                                               LDAPConnection.SCOPE_SUB, 0, null);
        if (searchResults.hasNext()) {
            try {
                return LdapGroup.createGroup(this, (LDAPEntry) searchResults.next());
            } catch (LdapConnection.LdapSearchException lse) {
                LDAPException ex = lse.getLDAPException();
                if (ex != null) {
                    if (ex instanceof LDAPReferralException) {
                        LDAPReferralException referral = (LDAPReferralException) ex;
                        LDAPUrl[] urls = referral.getURLs();
                        StringBuffer strBuf = new StringBuffer("Warning, Referral received and ignored - Referral URLS:");
                        for (int u = 0; u < urls.length; u++) {
                            strBuf.append("  ").append(urls[u].getUrl());
                        }
                        getLogger().debug("debugRole", getLogCategory(), strBuf.toString(), null);
                    }
                    if (ex instanceof LDAPException) {
                        try {
                            ((LdapConnection) conn).processLDAPException(ex, getLogger(),Logger.getExceptionStackTrace(ex));
                        } catch (ServerNotAvailableException ex2) {
                            cPool.markServerDownIfRequired(ex, conn);
                        } catch (AllocationException ae) {
                        }
                    }
                }
            }
            finally {
                try {
                    searchResults.release();
                } catch (LdapConnection.LdapSearchException lse) {
                    LDAPException ex = lse.getLDAPException();
                    if (ex != null) {
                    }
                }
            }
        }
        return null;
    }

    public Group findGroupByName(String name)
            throws ServerNotAvailableException, AllocationException {
        ConnectionPool cPool = null;
        Connection conn = null;
        try {
            cPool = getCacheConnectionPool();
            conn = cPool.getConnection();
            return findGroupByName(cPool, conn, name);
        } catch (LDAPException e) {
            try {
                ((LdapConnection) conn).processLDAPException(e, getLogger(), Logger.getExceptionStackTrace(e));
            } catch (ServerNotAvailableException ex) {
                cPool.markServerDownIfRequired(e, conn);
                throw ex;
            }
        } finally {
            if (cPool != null && conn != null) {
                cPool.returnObject(conn);
            }
        }
        return null;
    }

    protected Group findGroupByName(ConnectionPool cPool, Connection conn, String name)
            throws LDAPException {
        for (Iterator i = getSearchParamSets().iterator(); i.hasNext();) {
            LdapSearchParamSet sps = (LdapSearchParamSet) i.next();
            String groupSearch = sps.getGroupSearch();
            if (groupSearch != null && ! groupSearch.equals("")) {
                Group result = findGroupByName(cPool, conn, name, sps.getBaseDN(), groupSearch);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    protected Group findGroupByName(ConnectionPool cPool, Connection conn, String name,
                                    String baseDN, String groupSearch) 
            throws LDAPException {        
        // If using NetBIOS domain-based names, extract out the NetBIOS domain name,
        //    also strip out the NetBIOS domain name from the group name.
        String searchNetBIOSDomain = null;
        String entryNetBIOSDomain = null;
        String simpleName = null;
        if (isUsingNetBIOSDomainBasedNames()) {
            simpleName = AuthorizationDomain.getNameWithoutNetBIOSDomain(name);
            searchNetBIOSDomain = AuthorizationDomain.getNetBIOSDomainName(name);
            if (searchNetBIOSDomain != null) {
                searchNetBIOSDomain = searchNetBIOSDomain.toLowerCase();
            }
        }
        else {
            simpleName = name;
        }

        String finalSrchStr = prepCombinedFilter("&", groupSearch, getGroupNameAttribute() + "=" + escapeAsterisk(simpleName));
        LdapConnection.SearchIterator searchResults = 
            ((LdapConnection) conn).search(getLogger(), baseDN, finalSrchStr, 
                                           getGroupAttributesToRead(), 
                                           LDAPConnection.SCOPE_SUB, 0, 
                                           null);
        Group result = null;
        try {
            while (searchResults.hasNext()) {
                Group candResult = LdapGroup.createGroup(this, (LDAPEntry) searchResults.next());
                if (searchNetBIOSDomain == null) {
                    result = candResult;
                    break;
                }
                entryNetBIOSDomain = AuthorizationDomain.getNetBIOSDomainName(candResult.getName());
                if (searchNetBIOSDomain.equalsIgnoreCase(entryNetBIOSDomain)) {
                    result = candResult;
                    break;
                }
            }
            return result;
        } catch (LdapConnection.LdapSearchException lse) {
            LDAPException ex = lse.getLDAPException();
            if (ex != null) {
                // referrals are logged and ignored
                if (ex instanceof LDAPReferralException) {
                    LDAPReferralException referral = (LDAPReferralException) ex;
                    LDAPUrl[] urls = referral.getURLs();
                    StringBuffer strBuf = new StringBuffer("Warning, Referral received and ignored - Referral URLS:");
                    for (int u = 0; u < urls.length; u++) {
                        strBuf.append("  ").append(urls[u].getUrl());
                    }
                    getLogger().debug("debugRole", getLogCategory(), strBuf.toString(), null);
                }
                else {
                    try {
                        ((LdapConnection) conn).processLDAPException(ex,getLogger(),Logger.getExceptionStackTrace(ex));
                    } catch (ServerNotAvailableException ex2) {
                        cPool.markServerDownIfRequired(ex, conn);
                    } catch (AllocationException ae) {
                    }
                }
            }
        }
        finally {
            try {
                searchResults.release();
            } catch (LdapConnection.LdapSearchException lse2) {
                LDAPException ex = lse2.getLDAPException();
                if (ex != null) {
                }
            }
        }
        return null;
    }

    public Group findGroupByGuid(String guid)
            throws ServerNotAvailableException, AllocationException {
        ConnectionPool cPool = null;
        Connection conn = null;
        try {
            cPool = getCacheConnectionPool();
            conn = cPool.getConnection();
            return findGroupByGuid(cPool, conn, guid);
        } catch (LDAPException e) {
            try {
                ((LdapConnection) conn).processLDAPException(e, getLogger(), Logger.getExceptionStackTrace(e));
            } catch (ServerNotAvailableException ex) {
                cPool.markServerDownIfRequired(e,conn);
                throw ex;
            }
        } finally {
            if (cPool != null && conn != null) {
                cPool.returnObject(conn);
            }
        }
        return null;
    }

    protected Group findGroupByGuid(ConnectionPool cPool, Connection conn, String guid) 
            throws LDAPException {
        for (Iterator i = getSearchParamSets().iterator(); i.hasNext();) {
            LdapSearchParamSet sps = (LdapSearchParamSet) i.next();
            String groupSearch = sps.getGroupSearch();
            if (groupSearch != null && ! groupSearch.equals("")) {
                Group result = findGroupByGuid(cPool, conn, guid, sps.getBaseDN(), groupSearch);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    protected Group findGroupByGuid(ConnectionPool cPool, Connection conn, 
                                    String guid, String baseDN, String groupSearch) 
            throws LDAPException {
        String finalSrchStr = prepCombinedFilter("&", groupSearch, getGroupGuidAttribute() + "=" + guid);
        LdapConnection.SearchIterator searchResults = 
            ((LdapConnection) conn).search(getLogger(), baseDN, finalSrchStr, 
                                           getGroupAttributesToRead(), 
                                           LDAPConnection.SCOPE_SUB, 0, 
                                           null);
        if (searchResults.hasNext()) {
            try  {
                return LdapGroup.createGroup(this,(LDAPEntry) searchResults.next());
            } catch (LdapConnection.LdapSearchException lse) {
                LDAPException ex = lse.getLDAPException();
                if (ex != null) {
                    // referrals are logged and ignored
                    if (ex instanceof LDAPReferralException) {
                        LDAPReferralException referral = (LDAPReferralException) ex;
                        LDAPUrl[] urls = referral.getURLs();
                        StringBuffer strBuf = new StringBuffer("Warning, Referral received and ignored - Referral URLS:");
                        for (int u = 0; u < urls.length; u++) {
                            strBuf.append("  ").append(urls[u].getUrl());
                        }
                        getLogger().debug("debugRole", getLogCategory(), strBuf.toString(), null);
                    }
                    else {
                        try {
                            ((LdapConnection) conn).processLDAPException(ex,getLogger(),Logger.getExceptionStackTrace(ex));
                        } catch (ServerNotAvailableException ex2) {
                            cPool.markServerDownIfRequired(ex, conn);
                        } catch (AllocationException ae) {
                        }
                    }
                }
            }
            finally {
                try {
                    searchResults.release();
                } catch (LdapConnection.LdapSearchException lse2) {
                    LDAPException ex = lse2.getLDAPException();
                    if (ex != null) {
                    }
                }
            }
        }
        return null;
    }
    
    // 
    // Corporate users
    // 
    public boolean isCorpUserCacheRealtimePossible() {
        return false;
    }
    
    // returns an Iterator over the normalized user names
    public Iterator findUserNames(String userFilter, int limit)
            throws AllocationException, ServerNotAvailableException {
        int searchLimit;
        if (limit == 0) {
            searchLimit = 0;
        }
        else if (limit < 0) {
            searchLimit = getCorpUsersSearchLimit();
        }
        else {
            searchLimit = limit;
        }
        StreamingIterator iter = searchLDAPUsers(userFilter, false, false, searchLimit);
        return new NormalizedCorpUserNameIterator(iter);
    }
    
    /**
     * Returns an Iterator over the CorpUsers matching the filter.
     */
    public Iterator findUsers(String userFilter, int limit)
            throws AllocationException, ServerNotAvailableException {
        int searchLimit;
        if (limit == 0) {
            searchLimit = 0;
        }
        else if (limit < 0) {
            searchLimit = getCorpUsersSearchLimit();
        }
        else {
            searchLimit = limit;
        }
        StreamingIterator results = searchLDAPUsers(userFilter, true, true, searchLimit);
        return new CorpUserIterator(results);
    }

    class NormalizedCorpUserNameIterator
        extends AbstractStreamingIterator {
        public NormalizedCorpUserNameIterator(Iterator iter) {
            super(iter);
        }

        public Object next() {
            return LdapCorpUser.normalizeName((String) super.next());
        }

        public void remove() {
            throw new UnsupportedOperationException("LdapCorporateRepository$NormalizedCorpUserNameIterator.remove");
        }
    }

    // iterated LDAP user search result - convert to iterator over corp users
    class CorpUserIterator
        extends AbstractStreamingIterator {
        public CorpUserIterator(Iterator iter) {
            super(iter);
        }

        /**
         * @see java.util.Iterator#next()
         */
        public Object next() {
            Map ldapUser = (Map) super.next();
            String corpID = (String) ldapUser.get(ATTR_ENTRY_DN);
            String corpName = getPropertyValue(ldapUser, normalizeAttributeName(getUserNameAttribute()));
            String corpGUID = null;
            if (getUserGuidAttribute() != null) {
                corpGUID = getPropertyValue(ldapUser, normalizeAttributeName(getUserGuidAttribute()));
            }
            String pofName = getPOFName(corpID, corpName);
            return new LdapCorpUser(LdapCorporateRepository.this, corpID, pofName, corpGUID, ldapUser);
        }

        /**
         * @see java.util.Iterator#remove()
         */
        public void remove() {
            throw new UnsupportedOperationException("LdapCorporateRepository$CorpUserIterator.remove");
        }
    }

    public CorpUser findUserByCorpID(String corpID)
            throws AllocationException, ServerNotAvailableException {
        if (corpID == null || corpID.equals("")) {
            return null;
        }

        Map aUserObj = getLDAPUserByDN(corpID, true, isUsingOptimisticUserMembership());
        if (aUserObj != null) {
            String corpName = (String) aUserObj.get(ATTR_ENTRY_DN);
            String userName = getPropertyValue(aUserObj,
                                               normalizeAttributeName(getUserNameAttribute()));
            String userGUID = null;
            if (getUserGuidAttribute() != null) {
                userGUID = getPropertyValue(aUserObj,
                                            normalizeAttributeName(getUserGuidAttribute()));
            }
            return new LdapCorpUser(this, corpName,
                                    getPOFName(corpName, userName),
                                    userGUID,
                                    aUserObj);
        }
        return null;
    }

    public CorpUser findUserByName(String name)
            throws AllocationException, ServerNotAvailableException {
        if (name == null || name.equals("")) {
            return null;
        }
        StreamingIterator results = searchLDAPUsers(escapeAsterisk(name), true, true, -1);
        try  {
            if (!results.hasNext()) {
                return null;
            }
            Map anUserObj = (Map) results.next();
            String userCorpID = (String) anUserObj.get(ATTR_ENTRY_DN);
            String userName = getPropertyValue(anUserObj,
                                               normalizeAttributeName(getUserNameAttribute()));
            String userPofName = getPOFName(userCorpID, userName);
            String userGUID = null;
            if (getUserGuidAttribute() != null) {
                userGUID = getPropertyValue(anUserObj,
                                            normalizeAttributeName(getUserGuidAttribute()));
            }
            return new LdapCorpUser(this, userCorpID, userPofName, userGUID, anUserObj);
        } finally {
            results.release();
        }
    }

    public boolean findIsValidCorpUser(String userName)
            throws AllocationException, ServerNotAvailableException {
        StreamingIterator results = searchLDAPUsers(userName, false, false, -1);
        if (results.hasNext()) {
            results.release();
            return true;
        }
        return false;
    }

    // Escape every "*" with a backslash; "(", ")" and NUL are written as hex escapes.
    public static String escapeAsterisk(String aUsernameStringToLock) {
        if (aUsernameStringToLock == null) {
            return aUsernameStringToLock;
        }

        StringTokenizer tokens = new StringTokenizer(aUsernameStringToLock, "*()\u0000", true);
        StringBuffer escapedUserName = new StringBuffer();
        while (tokens.hasMoreTokens()) {
            String aToken = tokens.nextToken();
            if (aToken.equals("*")) {
                escapedUserName.append('\\');
            }
            else if (aToken.equals("(")) {
                escapedUserName.append("\\28");
                continue;
            }
            else if (aToken.equals(")")) {
                escapedUserName.append("\\29");
                continue;
            }
            else if (aToken.equals("\u0000")) {
                escapedUserName.append("\\00");
                continue;
            }
            escapedUserName.append(aToken);
        }
        return escapedUserName.toString();
    }

    protected StreamingIterator searchLDAPUsers(String rawSearchString,
                                    boolean allAttrsFlag,
                                    boolean includeDNsFlag,
                                    int searchLimit) 
            throws AllocationException, ServerNotAvailableException {
        try  {
            String searchNetBIOSDomain = null;
            String simpleSearchString = null;
            if (isUsingNetBIOSDomainBasedNames()) {
                simpleSearchString = AuthorizationDomain.getNameWithoutNetBIOSDomain(rawSearchString);
                searchNetBIOSDomain = AuthorizationDomain.getNetBIOSDomainName(rawSearchString);
                if (searchNetBIOSDomain != null) {
                    searchNetBIOSDomain = searchNetBIOSDomain.toLowerCase();
                }
            }
            else {
                simpleSearchString = rawSearchString;
            }
            SearchableCollection coll = new LdapUserCollection(true);
            UserSearchData sData = new UserSearchData(searchNetBIOSDomain,
                                                      simpleSearchString,
                                                      allAttrsFlag,
                                                      includeDNsFlag,
                                                      searchLimit);
            return (StreamingIterator) coll.search(sData);
        }
        catch (Exception ex) {
            if (ex instanceof ServerNotAvailableException) {
                throw (ServerNotAvailableException) ex;
            }
            if (ex instanceof AllocationException) {
                throw (AllocationException) ex;
            }
            throw new AllocationException(getConnectionFactory(), ex);
        }
    }

    class EmptyIterator
        implements Iterator {
        public EmptyIterator() {
        }

        public boolean hasNext() {
            return false;
        }

        public Object next() {
            return new UnsupportedOperationException("EmptyIterator.next");
        }

        public void remove() {
            throw new UnsupportedOperationException("EmptyIterator.remove");
        }
    }
    
    class UserSearchData
        implements SearchableCollection.SearchData {
        protected String mSearchNetBIOSDomain;
        protected String mRawSearchString;
        protected boolean mAllPropsNotName;
        protected boolean mDnAlso;
        protected int mSearchLimit;

        public UserSearchData(String searchNetBIOSDomain,
                              String rawSearchString,
                              boolean allPropsNotName,
                              boolean dnAlso,
                              int searchLimit) {
            mSearchNetBIOSDomain = searchNetBIOSDomain;
            mRawSearchString = rawSearchString;
            mAllPropsNotName = allPropsNotName;
            mDnAlso = dnAlso;
            mSearchLimit = searchLimit;
        }

        public String getSearchNetBIOSDomain() {
            return mSearchNetBIOSDomain;
        }

        public String getRawSearchString() {
            return mRawSearchString;
        }

        public boolean getAllPropsNotNameFlag() {
            return mAllPropsNotName;
        }

        public boolean getDnAlsoFlag() {
            return mDnAlso;
        }

        public int getSearchLimit() {
            return mSearchLimit;
        }
    }

    protected Map getLDAPUserByDN(String entryDN, boolean fCalculateUserMembership, boolean fOptimisticMembershipAllowed)
            throws AllocationException, ServerNotAvailableException {
        ConnectionPool cPool = null;
        Connection conn = null;
        try {
            cPool = getCacheConnectionPool();
            conn = cPool.getConnection();
            LDAPConnection ldapConn = (LDAPConnection) conn.getHandle();
            String[] attrNames = null;
            if ( ! fCalculateUserMembership) {
                String nameAttr = getUserNameAttribute();
                attrNames = new String[] { nameAttr };
            }
            LDAPEntry ldapEntry = readLDAP(ldapConn, entryDN, attrNames);
            Map aLdapUserMap = getAttributesMap(ldapEntry);
            if (fCalculateUserMembership) {
                aLdapUserMap.put(ATTR_ENTRY_DN, ldapEntry.getDN());
            }
            // without optimistic membership the user must also match the user search
            if (fOptimisticMembershipAllowed 
                    || findIsValidCorpUser(getPropertyValue(aLdapUserMap, 
                                                            normalizeAttributeName(getUserNameAttribute())))) {
                return aLdapUserMap;
            }
        }
        catch (LDAPException e) {
            try {
                ((LdapConnection) conn).processLDAPException(e, getLogger(),Logger.getExceptionStackTrace(e));
            } catch (ServerNotAvailableException ex) {
                cPool.markServerDownIfRequired(e,conn);
                throw ex;
            }
        } finally {
            if (cPool != null && conn != null) {
                cPool.returnObject(conn);
            }
        }
        return null;
    }

    public String getUserDNFromName(String name)
    throws AllocationException, ServerNotAvailableException {
        CorpUser anUser = getUserByName(name);
        if ( anUser != null) {
            return anUser.getID();
        }
        return null;
    }
    
    public String getUserNameFromDN(String entryDN, boolean useOptimizedMemberships)
        throws ServerNotAvailableException, AllocationException {
        if (entryDN == null) {
            return null;
        }
        entryDN = entryDN.trim();

        // try to read the name attribute straight from the DN, without a search
        if (useOptimizedMemberships) {
            String aDNLdapUserName = getAttributeFromDN(entryDN, getUserNameAttribute());
            if (aDNLdapUserName != null) {
                return aDNLdapUserName;
            }
        }
        
        Map aUserObj = getLDAPUserByDN(entryDN, false, useOptimizedMemberships);
        if (aUserObj != null) {
            return (String) aUserObj.get(normalizeAttributeName(getUserNameAttribute()));
        }
        return null;
    }

    // Searches users over all search param sets that have a user search.
    class LdapUserCollection
        extends CompositeSearchableCollection {
        public LdapUserCollection(boolean writable) {
            super(writable);
        }

        public SearchableCollectionIterator getSearchableCollectionIterator() {
            return new LdapSearchParamSetUserCollectionsIterator(getSearchParamSets().iterator());
        }

        // unwraps the searched objects
        public Iterator search(SearchableCollection.SearchData sData)
            throws Exception {
            return new EmbeddedLdapObjectIterator((StreamingIterator) super.search(sData));
        }

        public void logException(Exception exc) {
            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(exc), null);
        }

        class LdapSearchParamSetUserCollectionsIterator
            implements SearchableCollectionIterator {
            protected Iterator mSearchParamSetIter;
            protected LdapSearchParamSet mNextSps;

            public LdapSearchParamSetUserCollectionsIterator(Iterator iter) {
                mSearchParamSetIter = iter;
                mNextSps = getNextValidSearchParamSet();
            }

            public boolean hasNext() {
                return mNextSps != null;
            }

            public SearchableCollection next() {
                if (mNextSps != null) {
                    LdapSearchParamSet sps = mNextSps;
                    mNextSps = getNextValidSearchParamSet();
                    return new LdapSearchParamSetUserCollection(sps);
                }
                else {
                    return null;
                }
            }

            public void remove() {
                throw new UnsupportedOperationException("LdapSearchParamSetUserCollectionsIterator.remove");
            }

            protected LdapSearchParamSet getNextValidSearchParamSet() {
                while (mSearchParamSetIter.hasNext()) {
                    LdapSearchParamSet sps = (LdapSearchParamSet) mSearchParamSetIter.next();
                    String userSearch = sps.getUserSearch();
                    if (userSearch != null && !userSearch.equals("")) {
                        return sps;
                    }
                }
                return null;
            }
        }
    }

    class LdapSearchParamSetUserCollection
        implements SearchableCollection {
        protected LdapSearchParamSet mSearchParamSet;

        public LdapSearchParamSetUserCollection(LdapSearchParamSet sps) {
            mSearchParamSet = sps;
        }

        public Iterator search(SearchableCollection.SearchData sData)
            throws RuntimeException {
            UserSearchData usData = (UserSearchData) sData;
            // Skip this search param set when its base DN and the DN of the
            //    searched NetBIOS domain do not contain one another.
            String searchNetBIOSDomain = usData.getSearchNetBIOSDomain();
            if (searchNetBIOSDomain != null) {
                LdapNetBIOSDomainNamesMap nbdMap = getNetBIOSDomainNamesMap();
                if (nbdMap != null) {
                    String domainDN = nbdMap.getDNForNetBIOSName(searchNetBIOSDomain);
                    if (domainDN != null) {
                        String currentSPSDN = mSearchParamSet.getBaseDN();
                        if ( ! LDAPUtils.isDNScoped(domainDN, currentSPSDN) 
                                && ! LDAPUtils.isDNScoped(currentSPSDN, domainDN)) {
                            return new EmptyIterator();
                        }
                    }
                }
            }

            String uSrch = mSearchParamSet.getUserSearch();
            String[] attrNames = null;
            if ( ! usData.getAllPropsNotNameFlag()) {
                attrNames = new String[] { getUserNameAttribute() };
            }
            String search;
            ConnectionPool cPool = null;
            Connection conn = null;
            try  {
                cPool = getCacheConnectionPool();
                conn = cPool.getConnection();
                search = getUserSearchWithPattern(LdapConnection.getActiveUserSearch(getVendorObject(), uSrch, (LdapConnection) conn), getUserNameAttribute());
                search = MessageFormat.format(search, new Object[] { createSearchString(usData.getRawSearchString()) });
                LdapConnection.SearchIterator searchResults = 
                    ((LdapConnection) conn).search(getLogger(), mSearchParamSet.getBaseDN(), 
                                                   search, attrNames, 
                                                   LDAPConnection.SCOPE_SUB, 
                                                   usData.getSearchLimit(), 
                                                   getUserNameAttribute());
                return new LdapSearchIterator(cPool, conn, searchResults, searchNetBIOSDomain, getUserNameAttribute(), usData.getAllPropsNotNameFlag(), usData.getDnAlsoFlag(),usData.getSearchLimit());
            } catch (LDAPException e) {
                if (e != null) {
                    if (cPool != null && conn != null) {
                        cPool.returnObject(conn);
                    }
                    try {
                        ((LdapConnection) conn).processLDAPException(e, getLogger(),Logger.getExceptionStackTrace(e));
                    } catch (ServerNotAvailableException ex) {
                        cPool.markServerDownIfRequired(e,conn);
                        throw ex;
                    }
                }
                return (new ArrayList()).iterator();
            }
        }
    }

    class LdapSearchIterator
        implements StreamingIterator {
        ConnectionPool mConnectionPool;
        Connection mConnection;
        LdapConnection.SearchIterator mResultsIter;
        String mSearchNetBIOSDomain;
        String mAttributeName = null;
        boolean mAllProps = false;
        boolean mDnAlso = false;
        int mSearchLimit;

        Object mNextObject = null;
        SearchLimitException mNextException = null;

        public LdapSearchIterator(ConnectionPool connectionPool,
                                  Connection connection,
                                  LdapConnection.SearchIterator results,
                                  String searchNetBIOSDomain,
                                  String attributeName,
                                  boolean allProps,
                                  boolean dnAlso,
                                  int searchLimit) {
            mConnectionPool = connectionPool;
            mConnection = connection;
            mResultsIter = results;
            mSearchNetBIOSDomain = searchNetBIOSDomain;
            mAttributeName = attributeName;
            mAllProps = allProps;
            mDnAlso = dnAlso;
            mSearchLimit = searchLimit;
            try {
                mNextObject = getNextValidObject();
            }
            catch (SearchLimitException ex) {
                mNextException = ex;
            }
            getLogger().debug("debugRole", getLogCategory(), 
                              "Creating LDAP search Iterator.",
                              null);
        }

        public void remove() {
            throw new UnsupportedOperationException("LdapCorporateRepository$LdapSearchIterator.remove");
        }

        public boolean hasNext() {
            return mNextObject != null;
        }

        public Object next()
                throws SearchLimitException {
            if (mNextException != null) {
                throw mNextException;
            }
            if (mNextObject != null) {
                Object current = mNextObject;
                try {
                    mNextObject = getNextValidObject();
                    count++;
                }
                catch (SearchLimitException ex) {
                    mNextException = ex;
                }
                return current;
            }
            else {
                throw new RuntimeException("hasNext must be called before next() in LdapSearchIterator.");
            }
        }
        int count = 0; // counter of objects that are already iterated through
        int counter = 0; // counter of entries read from the search results
        // Cycle to a valid point and fill up nextObject
        protected Object getNextValidObject()
                throws SearchLimitException {
            while (mResultsIter.hasNext()) {
                try {
                    LDAPEntry ldapEntry = (LDAPEntry) mResultsIter.next();
                    if (ldapEntry == null) {
                        continue;
                    }
                    String dn = ldapEntry.getDN();
                    counter++;
                    LdapSearchedObject result = null;
                    String pofName = null;
                    if (mAllProps) {
                        Map ldapAttributes = getAttributesMap(ldapEntry);
                        if (mDnAlso) {
                            ldapAttributes.put(ATTR_ENTRY_DN, dn);
                        }
                        if (mAttributeName != null) {
                            String corpUserSynchVal = getAttribute(ldapEntry, mAttributeName);
                            pofName = getPOFName(dn, corpUserSynchVal);
                        }
                        result = new LdapSearchedObject(dn, ldapAttributes);
                    }
                    else {
                        if (mAttributeName != null) {
                            String pofNameSynchValue = getAttribute(ldapEntry, mAttributeName);
                            pofName = getPOFName(dn, pofNameSynchValue);
                            if (mDnAlso) {
                                Map ldapAttributes = new HashMap();
                                ldapAttributes.put(normalizeAttributeName(mAttributeName), pofName);
                                ldapAttributes.put(ATTR_ENTRY_DN, dn);
                                result = new LdapSearchedObject(dn, ldapAttributes);
                            }
                            else {
                                result = new LdapSearchedObject(pofName, pofName);
                            }
                        }
                        else if (mDnAlso) {
                            result = new LdapSearchedObject(dn, dn);
                        }
                    }
                    // skip entries whose name is not in the searched NetBIOS domain
                    if (mSearchNetBIOSDomain != null && pofName != null) {
                        String nameNetBIOSDomain = AuthorizationDomain.getNetBIOSDomainName(pofName);
                        if (nameNetBIOSDomain == null 
                                || ! mSearchNetBIOSDomain.equalsIgnoreCase(nameNetBIOSDomain)) {
                            continue;
                        }
                    }
                    return result;
                }
                catch (LdapConnection.LdapSearchException lse) {
                    LDAPException ex = lse.getLDAPException();
                    if (ex != null) {
                        // referrals are logged and ignored
                        if (ex instanceof LDAPReferralException) {
                            LDAPReferralException referral = (LDAPReferralException) ex;
                            LDAPUrl[] urls = referral.getURLs();
                            StringBuffer strBuf = new StringBuffer("Warning, Referral received and ignored - Referral URLS:");
                            for (int u = 0; u < urls.length; u++) {
                                strBuf.append("  ").append(urls[u].getUrl());
                            }
                            getLogger().debug("debugRole", getLogCategory(), strBuf.toString(), null);
                        }
                        else {
                            getLogger().debug("debugRole", getLogCategory(), 
                                              "Got exception while recursing LdapCorporateRepository.LdapSearchIterator: "+ex,
                                              null);
                            if (ex.getLDAPResultCode() == LDAPException.SIZE_LIMIT_EXCEEDED)
                                throw new SearchLimitException(getDomain().getDefaultAuthenticationContext().getLocale(), 
                                                               "POF-12100", mSearchLimit, ex);
                            try {
                                ((LdapConnection) mConnection).processLDAPException(ex, getLogger(),
                                                                    Logger.getExceptionStackTrace(ex));
                            } catch (ServerNotAvailableException ex2) {
                                mConnectionPool.markServerDownIfRequired(ex, mConnection);
                                throw ex2;
                            }
                        }
                    }
                }
            }
            release();
            return null;
        }

        public void release() {
            if (mConnectionPool != null) {
                getLogger().debug("debugRole", getLogCategory(),
                                  "Releasing LDAP search Iterator. (Will abandon LDAPSearchResults, if required)",
                                  null);
                try {
                    mResultsIter.release();
                } catch (LdapConnection.LdapSearchException lse2) {
                    LDAPException ex = lse2.getLDAPException();
                    if (ex != null) {
                    }
                }
                mConnectionPool.returnObject(mConnection);
                mConnectionPool = null;
            }
        }

        public void finalize() {
            release();
        }
    }

    static class LdapSearchedObject
        implements SearchableCollection.SearchedObject {
        protected Object mId;
        protected Object mObj;

        LdapSearchedObject(Object id, Object obj) {
            mId = id;
            mObj = obj;
        }

        public Object getID() {
            return mId;
        }

        public Object getObject() {
            return mObj;
        }
    }

    static class EmbeddedLdapObjectIterator
        implements StreamingIterator{
        protected StreamingIterator mIter;

        EmbeddedLdapObjectIterator(StreamingIterator iter) {
            mIter = iter;
        }

        public void release() {
            mIter.release();
        }

        public void finalize() {
            mIter.finalize();
        }

        public void remove() {
            mIter.remove();
        }

        public boolean hasNext() {
            return mIter.hasNext();
        }
        
        public Object next() {
            Object result = mIter.next();
            if (result instanceof LdapSearchedObject) {
                return ((LdapSearchedObject) result).getObject();
            }
            else {
                return result;
            }
        }
    }
    
    
    // Returns the NetBIOS domain of the nearest parent DN that has one.
    public String getNetBIOSDomainName(String groupID) {
        LdapNetBIOSDomainNamesMap nbdMap = getNetBIOSDomainNamesMap();
        if (nbdMap == null) {
            return null;
        }
        DN entryDN = new DN(groupID);
        int numComp = entryDN.countRDNs();
        for (int i = 1; i < numComp; i++) {
            entryDN = entryDN.getParent();
            String parentDN = entryDN.toString();
            String candNetBIOSDomain = nbdMap.getNetBIOSForDNName(parentDN);
            if (candNetBIOSDomain != null) {
                // we've found one so return
                return candNetBIOSDomain;
            }
        }
        return null;
    }
    

    public String getPOFName(String corpID, String corpPOFName) {
        String result = corpPOFName;
        if (result == null) {
            return result;
        }
        
        // Always unescape, and drop a trailing backslash
        String userName = LDAPDNCompliant.unescape(result);
        int end = userName.length();
        if (end > 0 && userName.charAt(end - 1) == '\\') {
            userName = userName.substring(0,end - 1);
        }
        
        // NetBIOS domain prepend, if applicable
        if (isUsingNetBIOSDomainBasedNames()) {
            String groupNetBIOSDomain = getNetBIOSDomainName(corpID);
            if (groupNetBIOSDomain != null) {
                userName = groupNetBIOSDomain + '\\' + userName;
            }
        }
        return userName;
    }

    /**
     * Return true if the username and password are a valid
     * combination.
     */
    public boolean isAuthenticated(String loginName, char[] password)
    throws ServerNotAvailableException, AllocationException {
        String dn = null;
        try {
            dn = getUserDNFromName(loginName);
        } catch (AllocationException ae) {
            return false;
        }
        if (dn == null) {
            return false;
        }

        ConnectionPool cPool = null;
        LdapConnection conn = null;
        try {
            cPool = getAuthenConnectionPool();
            conn = (LdapConnection) cPool.getConnection();
            return conn.isAuthenticated(dn,new String(password));
        } catch (LDAPException e) {
            try {
                conn.processLDAPException(e,getLogger(),Logger.getExceptionStackTrace(e));
            } catch (ServerNotAvailableException ex) {
                cPool.markServerDownIfRequired(e,conn);
                throw ex;
            }
        } finally {
            if (cPool != null && conn != null) {
                cPool.returnObject(conn);
            }
        }
        return false;
    }

    public boolean isRoleSyncRealtimePossible() {
        return false;
    }

    public boolean isCorpUserSyncRealtimePossible() {
        return false;
    }

    public boolean isGroupSyncRealtimePossible() {
        return false;
    }

    /**
     * Tests the search parameters on a newly allocated connection.
     */
    public void testSearchParameters()
            throws ConnectionTestException {
        LdapConnection conn = null;
        try {
            conn = (LdapConnection) getConnectionFactory().allocate();
            testSearchParameters(conn);
        }
        finally {
            if (conn != null) {
                getConnectionFactory().destroy(conn);
            }
        }
    }

    public void testSearchParameters(LdapConnection conn)
            throws ConnectionTestException {
        boolean hasErrors = false;
        int userSearchCount = 0;
        StringBuffer errorBuf = new StringBuffer();
        for (Iterator i = getSearchParamSets().iterator(); i.hasNext();) {
            LdapSearchParamSet sps = (LdapSearchParamSet) i.next();
            try {
                String uSrch = sps.getUserSearch();
                if (uSrch != null && ! uSrch.equals("")) {
                    userSearchCount++;
                    String activeUserSearch = LdapConnection.getActiveUserSearch(getVendorObject(), uSrch, conn);
                    conn.testSearchParameters(sps.getBaseDN(), activeUserSearch, new String[]{getUserNameAttribute()});
                }
            }
            catch (ConnectionTestException ex) {
                hasErrors = true;
                errorBuf.append("\n\t" + ex.getMessage());
            }
            try {
                String gSrch = sps.getGroupSearch();
                if (gSrch != null && ! gSrch.equals("")) {
                    conn.testSearchParameters(sps.getBaseDN(), gSrch, new String[]{getGroupNameAttribute()});
                }
            }
            catch (Exception ex) {
                hasErrors = true;
                errorBuf.append("\n\t" + ex.getMessage());
            }
        }
        //
        // Check for any no user conditions
        //
        if (userSearchCount == 0) {
            try {
                throw new ConnectionTestException("warnRole.Application.POOL-12106", null);
            }
            catch (Exception ex) {
                hasErrors = true;
                errorBuf.append("\n\t" + ex.getMessage());
            }
        }
        //
        // Check for any duplicates
        //
        boolean dupsFound = false;
        for (Iterator i = getSearchParamSets().iterator(); i.hasNext();) {
            LdapSearchParamSet sps = (LdapSearchParamSet) i.next();
            String baseDN = sps.getBaseDN();
            String userSearch = sps.getUserSearch();
            String groupSearch = sps.getGroupSearch();
            for (Iterator j = this.getSearchParamSets().iterator(); j.hasNext();) {
                LdapSearchParamSet spsj = (LdapSearchParamSet) j.next();
                if (sps != spsj && baseDN != null 
                                && baseDN.equalsIgnoreCase(spsj.getBaseDN())
                                && userSearch != null && userSearch.equalsIgnoreCase(spsj.getUserSearch())
                                && groupSearch != null && groupSearch.equalsIgnoreCase(spsj.getGroupSearch())) {
                    try {
                        throw new ConnectionTestException("warnRole.Application.POOL-12107", null);
                    } catch (Exception ex) {
                        hasErrors = true;
                        errorBuf.append("\n\t" + ex.getMessage());
                    }
                    dupsFound = true;
                    break;
                }
            }
            if (dupsFound) {
                break;  // kick out of super loop
            }
        }
        // 
        // Send the error message if there is one
        //
        if (hasErrors) {
            throw new ConnectionTestException("warnRole.Application.POOL-12103", new String[] {errorBuf.toString()});
        }
    }

    LDAPEntry readLDAP(LDAPConnection conn, String dn, String[] attrNames)
            throws LDAPException {
        getLogger().debug("debugRole", getLogCategory(), "readLDAP entryDN: " + dn, null);
        LDAPEntry result = conn.read(dn, attrNames);
        return result;
    }
    
    // ---------------- LDAP Search Template filter methods ----------------
    public static String createSearchString(String rawSearch) {
        return createSearchString(rawSearch, false);
    }

    // An empty search becomes "*"; a trailing "*" is appended only when doUserSearch is set
    //   and the search has no leading or trailing "*".
    public static String createSearchString(String rawSearch, boolean doUserSearch) {
        int searchTermLen = 0;
        if (rawSearch != null) {
            searchTermLen = rawSearch.length();
        }
        if (rawSearch == null || rawSearch.equals("")) {
            rawSearch = "*";
        }
        else if (rawSearch.charAt(0) != '*'
                && rawSearch.charAt(searchTermLen - 1) != '*'
                && doUserSearch) {
            StringBuffer str = new StringBuffer(42);
            str.append(rawSearch).append('*');
            return str.toString();
        }
        return rawSearch;
    }
    
    // template is of the form: (&(<ldap userSearch filter>)(<userNameAttr>={0}))
    public static String getUserSearchWithPattern(String userSearch, String userNameAttr) {
        StringBuffer pat = new StringBuffer("(");
        pat.append(userNameAttr).append("={0})");
        return prepCombinedFilter("&", userSearch, pat.toString());
    }

    // template is of the form: (&(<ldap groupSearch filter>)(<groupNameAttr>={0}))
    public static String getGroupSearchWithPattern(String groupSearch, String groupNameAttr) {
        StringBuffer pat = new StringBuffer("(");
        pat.append(groupNameAttr).append("={0})");
        return prepCombinedFilter("&", groupSearch, pat.toString());
    }

    public static String prepCombinedFilter(String joinOp, String filter1, String filter2) {
        if (! filter1.startsWith("(") && ! filter1.endsWith(")")) {
            filter1 = new StringBuffer("(").append(filter1).append(")").toString();
        }
        if (! filter2.startsWith("(") && ! filter2.endsWith(")")) {
            filter2 = new StringBuffer("(").append(filter2).append(")").toString();
        }
        StringBuffer result = new StringBuffer("(");
        result.append(joinOp).append(filter1).append(filter2).append(")");
        return result.toString();
    }
    // ============================ end Filter methods ===========================


    // 
    // SearchParams
    // 
    public LdapSearchParamSet addSearchParamSet() {
        LdapSearchParamSet sps = addSearchParamSetInternal();
        return sps;
    }

    public boolean removeSearchParamSet(String spsID) {
        LdapSearchParamSet sps = (LdapSearchParamSet) getChildByID(LdapSearchParamSet.getEntityTypeClass(), spsID);
        if (sps == null) {
            return false;
        }
        return removeSearchParamSetInternal(sps);
    }

    public boolean removeSearchParamSet(LdapSearchParamSet sps) {
        return removeSearchParamSetInternal(sps);
    }

    public void removeAllSearchParamSets() {
        for (Iterator i = this.getSearchParamSets().iterator(); i.hasNext();) {
            LdapSearchParamSet sps = (LdapSearchParamSet) i.next();
            removeSearchParamSetInternal(sps);
        }
    }

    public List getSearchParamSets() {
        if (isMutable()) {
            autoConvertSearchParamSets();
            return getChildren(LdapSearchParamSet.getEntityTypeClass());
        }
        else {
            String aBaseDN = null;
            try {
                aBaseDN = (String) mBaseDNList.get(0);
            } catch (IndexOutOfBoundsException e) {
                // no baseDN set
            }
        
            // A legacy baseDN without search param sets is returned as a single,
            //   unstored search param set.
            List searchParams = getChildren(LdapSearchParamSet.getEntityTypeClass());
            if (aBaseDN != null 
                    && (searchParams == null || searchParams.size() == 0)) {
                List sps = new ArrayList();
                LdapSearchParamSet aSPS = new LdapSearchParamSet();
                aSPS.setBaseDN(aBaseDN);
                aSPS.setUserSearch(mUserSearch);
                aSPS.setGroupSearch(mGroupSearch);
                sps.add(aSPS);
                return sps;
            }
            return searchParams;
        }
    }

    protected void autoConvertSearchParamSets() {
        String aBaseDN = null;
        try {
            aBaseDN = (String) mBaseDNList.get(0);
        } catch (IndexOutOfBoundsException e) {
            // no baseDN set
        }
        
        // A legacy baseDN without search param sets is converted to a stored search param set.
        List aSPSes = getChildren(LdapSearchParamSet.getEntityTypeClass());
        if (aBaseDN != null 
                && (aSPSes == null || aSPSes.size() == 0)) {
            LdapSearchParamSet aSPS = addSearchParamSetInternal();
            aSPS.setBaseDN(aBaseDN);
            aSPS.setUserSearch(this.mUserSearch);
            aSPS.setGroupSearch(this.mGroupSearch);
            markForStorage();
        }
    }

    protected LdapSearchParamSet addSearchParamSetInternal() {
        return (LdapSearchParamSet) addChild(LdapSearchParamSet.class, LDAP_SEARCH_PARAM_SET);
    }

    protected boolean removeSearchParamSetInternal(LdapSearchParamSet sps) {
        sps.markForDeletion();
        return removeChild(sps);
    }

    //
    // Property setter/getters
    // 
    public String getBaseDN() {
        String result = null;
        try {
            result = (String) mBaseDNList.get(0);
        } catch (IndexOutOfBoundsException e) {
            // no baseDN set
        }
        if (result == null) {
            List searchParams = getChildren(LdapSearchParamSet.getEntityTypeClass());
            for(Iterator it = searchParams.iterator(); it.hasNext();) {
                LdapSearchParamSet aParamSet = (LdapSearchParamSet)it.next();
                result = aParamSet.getBaseDN();
                break;  // only the first one
            }
        }
        return result;
    }

    public void setBaseDN(String baseDN) {
        markForStorage();
        // replace the first element of the list
        try {
            mBaseDNList.remove(0);
        }  catch (IndexOutOfBoundsException e) {
            // its ok to not have a value set
        }
        mBaseDNList.add(baseDN);
    }

    public String getUserSearch() {
        String result =  mUserSearch;
        if (result == null) {
            List aSPSes = getChildren(LdapSearchParamSet.getEntityTypeClass());
            for (Iterator it = aSPSes.iterator(); it.hasNext();) {
                LdapSearchParamSet sps = (LdapSearchParamSet) it.next();
                result = sps.getUserSearch();
                break;  // only the first one
            }
        }
        return result;
    }

    public void setUserSearch(String userSearch) {
        markForStorage();
        mUserSearch = userSearch;
    }

    public String getUserNameAttribute() {
        return mUserNameAttribute;
    }

    public void setUserNameAttribute(String userNameAttr) {
        markForStorage();
        mUserNameAttribute = userNameAttr;
    }

    public String getUserGuidAttribute() {
        if (isCorpObjectGuidExposed() && mUserGuidAttribute == null) {
            mUserGuidAttribute = getDefaultUserGuidAttribute((LdapVendor) getVendorObject());
        }
        return mUserGuidAttribute;
    }

    public String getGroupSearch() {
        String result =  mGroupSearch;
        if (result == null) {
            List aSPSes = getChildren(LdapSearchParamSet.getEntityTypeClass());
            for(Iterator it = aSPSes.iterator(); it.hasNext();) {
                LdapSearchParamSet sps = (LdapSearchParamSet) it.next();
                result = sps.getGroupSearch();
                break;  // only the first one
            }
        }
        return result;
    }

    public void setGroupSearch(String groupSearch) {
        markForStorage();
        mGroupSearch = groupSearch;
    }

    public String getGroupNameAttribute() {
        return mGroupNameAttribute;
    }

    public void setGroupNameAttribute(String groupNameAttr) {
        markForStorage();
        mGroupNameAttribute = groupNameAttr;
    }

    public String getGroupGuidAttribute() {
        if (isCorpObjectGuidExposed() && mGroupGuidAttribute == null) {
            mGroupGuidAttribute = getDefaultGroupGuidAttribute((LdapVendor) getVendorObject());
        }
        return mGroupGuidAttribute;
    }

    public void setGroupGuidAttribute(String groupGuidAttr) {
        markForStorage();
        mGroupGuidAttribute = groupGuidAttr;
    }

    public String getGroupMembershipAttribute() {
        return mGroupMembershipAttribute;
    }

    public void setGroupMembershipAttribute(String groupMembershipAttr) {
        markForStorage();
        mGroupMembershipAttribute = groupMembershipAttr;
    }

    public String getGroupMemberURLAttribute() {
        return mGroupMemberURLAttribute;
    }

    public void setGroupMemberURLAttribute(String groupMemberURLAttr) {
        markForStorage();
        mGroupMemberURLAttribute = groupMemberURLAttr;
    }

    public String getGroupOrUserNameAttribute(boolean groupNotUser) {
        return (groupNotUser 
                ? getGroupNameAttribute() 
                : getUserNameAttribute());
    }

    // true means a user read by DN is not re-validated against the user search
    public boolean isUsingOptimisticUserMembership() {
        return mOptimisticMembershipAllowed;
    }

    public void setUseOptimisticUserMembership(boolean permissableFlag) {
        mOptimisticMembershipAllowed = permissableFlag;
    }

    String getHost()
    throws MalformedURLException {
        return new LDAPUrl(((LdapConnectionFactoryConfig) this.getConnectionFactoryConfig()).getURL()).getHost();
    }

    int getPort()
    throws MalformedURLException {
        return new LDAPUrl(((LdapConnectionFactoryConfig) this.getConnectionFactoryConfig()).getURL()).getPort();
    }

    // 
    // Static default accessors =====================================
    // 
    public static String getCacheConnectionPoolName(String ldapRepoName) {
        return ldapRepoName + SUFFIX_CACHE_CONNECTION_POOL_NAME;
    }

    public static String getAuthenConnectionPoolName(String ldapRepoName) {
        return ldapRepoName + SUFFIX_AUTHEN_CONNECTION_POOL_NAME;
    }

    public static String getSyncConnectionPoolName(String ldapRepoName) {
        return ldapRepoName + SUFFIX_SYNC_CONNECTION_POOL_NAME;
    }

    public static String getDefaultCorpRepoName() {
        return DEF_CORP_REPO_NAME;
    }

    public static String getDefaultConnectionFactoryName() {
        return DEF_CONNECTION_FACTORY_NAME;
    }

    public static Vendor getDefaultVendor() {
        return DEF_LDAP_VENDOR;
    }

    public static String getDefaultUserSearch(LdapVendor defVendorObject) {
        if (defVendorObject == LdapVendor.SUN_LDAP) {
            return DEF_SUN_ONE_USER_SEARCH;
        }
        else if (defVendorObject == LdapVendor.NOVELL_LDAP) {
            return DEF_NOVELL_EDIR_USER_SEARCH;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADS_LDAP) {
            return DEF_MICROSOFT_ADS_USER_SEARCH;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADAM_LDAP) {
            return DEF_MICROSOFT_ADAM_USER_SEARCH;
        }
        else if (defVendorObject == LdapVendor.ETRUST_LDAP) {
            return DEF_CA_ETRUST_USER_SEARCH;
        }
        else {
            return null;
        }
    }

    public static String getDefaultUserNameAttribute(LdapVendor defVendorObject) {
        if (defVendorObject == LdapVendor.SUN_LDAP) {
            return DEF_SUN_ONE_USER_NAME_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.NOVELL_LDAP) {
            return DEF_NOVELL_EDIR_USER_NAME_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADS_LDAP) {
            return DEF_MICROSOFT_ADS_USER_NAME_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADAM_LDAP) {
            return DEF_MICROSOFT_ADAM_USER_NAME_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.ETRUST_LDAP) {
            return DEF_CA_ETRUST_USER_NAME_ATTRIBUTE;
        }
        else {
            return null;
        }
    }

    public static String getDefaultGroupSearch(LdapVendor defVendorObject) {
        if (defVendorObject == LdapVendor.SUN_LDAP) {
            return DEF_SUN_ONE_GROUP_SEARCH;
        }
        else if (defVendorObject == LdapVendor.NOVELL_LDAP) {
            return DEF_NOVELL_EDIR_GROUP_SEARCH;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADS_LDAP) {
            return DEF_MICROSOFT_ADS_GROUP_SEARCH;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADAM_LDAP) {
            return DEF_MICROSOFT_ADAM_GROUP_SEARCH;
        }
        else if (defVendorObject == LdapVendor.ETRUST_LDAP) {
            return DEF_CA_ETRUST_GROUP_SEARCH;
        }
        else {
            return null;
        }
    }

    public static String getDefaultGroupNameAttribute(LdapVendor defVendorObject) {
        if (defVendorObject == LdapVendor.SUN_LDAP) {
            return DEF_SUN_ONE_GROUP_NAME_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.NOVELL_LDAP) {
            return DEF_NOVELL_EDIR_GROUP_NAME_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADS_LDAP) {
            return DEF_MICROSOFT_ADS_GROUP_NAME_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADAM_LDAP) {
            return DEF_MICROSOFT_ADAM_GROUP_NAME_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.ETRUST_LDAP) {
            return DEF_CA_ETRUST_GROUP_NAME_ATTRIBUTE;
        }
        else {
            return null;
        }
    }

    public static String getDefaultGroupMembershipAttribute(LdapVendor defVendorObject) {
        if (defVendorObject == LdapVendor.SUN_LDAP) {
            return DEF_SUN_ONE_GROUP_MEMBERSHIP_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.NOVELL_LDAP) {
            return DEF_NOVELL_EDIR_GROUP_MEMBERSHIP_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADS_LDAP) {
            return DEF_MICROSOFT_ADS_GROUP_MEMBERSHIP_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADAM_LDAP) {
            return DEF_MICROSOFT_ADAM_GROUP_MEMBERSHIP_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.ETRUST_LDAP) {
            return DEF_CA_ETRUST_GROUP_MEMBERSHIP_ATTRIBUTE;
        }
        else {
            return null;
        }
    }

    public static String getDefaultGroupMemberURLAttribute(LdapVendor defVendorObject) {
        if (defVendorObject == LdapVendor.SUN_LDAP) {
            return DEF_SUN_ONE_GROUP_MEMBER_URL_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.NOVELL_LDAP) {
            return DEF_NOVELL_EDIR_GROUP_MEMBER_URL_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADS_LDAP) {
            return DEF_MICROSOFT_ADS_GROUP_MEMBER_URL_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADAM_LDAP) {
            return DEF_MICROSOFT_ADAM_GROUP_MEMBER_URL_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.ETRUST_LDAP) {
            return DEF_CA_ETRUST_GROUP_MEMBER_URL_ATTRIBUTE;
        }
        else {
            return null;
        }
    }
    
    public static String getDefaultGroupGuidAttribute(LdapVendor defVendorObject) {
        if (defVendorObject == LdapVendor.SUN_LDAP) {
            return DEF_SUN_ONE_GROUP_GUID_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.NOVELL_LDAP) {
            return DEF_NOVELL_EDIR_GROUP_GUID_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADS_LDAP) {
            return DEF_MICROSOFT_ADS_GROUP_GUID_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADAM_LDAP) {
            return DEF_MICROSOFT_ADAM_GROUP_GUID_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.ETRUST_LDAP) {
            return DEF_CA_ETRUST_GROUP_GUID_ATTRIBUTE;
        }
        else {
            return null;
        }
    }

    public static String getDefaultUserGuidAttribute(LdapVendor defVendorObject) {
        if (defVendorObject == LdapVendor.SUN_LDAP) {
            return DEF_SUN_ONE_USER_GUID_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.NOVELL_LDAP) {
            return DEF_NOVELL_EDIR_USER_GUID_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADS_LDAP) {
            return DEF_MICROSOFT_ADS_USER_GUID_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.MICROSOFT_ADAM_LDAP) {
            return DEF_MICROSOFT_ADAM_USER_GUID_ATTRIBUTE;
        }
        else if (defVendorObject == LdapVendor.ETRUST_LDAP) {
            return DEF_CA_ETRUST_USER_GUID_ATTRIBUTE;
        }
        else {
            return null;
        }
    }

    // Key of both the repository property and the entity store property.
    public static final String PROPERTY_GROUP_HIERARCHY_BY_MEMBERSHIP = "CorpLdapGroupHierarchyByMembership";
    /**
     * Returns whether the group hierarchy is computed from the group membership attribute.
     * The repository property 'CorpLdapGroupHierarchyByMembership' overrides the
     * entity store property of the same name; the default is false.
     */
    public boolean getGroupHierarchyByMembership() {
        String boolValue = getProperty(PROPERTY_GROUP_HIERARCHY_BY_MEMBERSHIP);
        if (boolValue != null) {
            return Boolean.valueOf(boolValue).booleanValue();
        }
        return getPropertyGroupHierarchyByMembership();
    }

    public void setGroupHierarchyByMembership(boolean hierarchyByMembership) {
        markForStorage();
        setProperty(PROPERTY_GROUP_HIERARCHY_BY_MEMBERSHIP, String.valueOf(hierarchyByMembership));
    }

    protected static boolean sGroupHierarchyByMembershipComputed = false;
    protected static boolean sGroupHierarchyByMembership = false;

    protected static boolean getPropertyGroupHierarchyByMembership() {
        if ( ! sGroupHierarchyByMembershipComputed) {
            try {
                java.util.Properties authDomainProperties = 
                        EntityStoreManager.getEntityStoreProperties(
                            AuthorizationDomain.getDefaultRelativeEntityStorePath());
                String boolValue = authDomainProperties.getProperty(PROPERTY_GROUP_HIERARCHY_BY_MEMBERSHIP);
                Logger.getLogger().debug("debugRole", LOG_CATEGORY,
                                  PROPERTY_GROUP_HIERARCHY_BY_MEMBERSHIP + " retrieved from " +
                                      AuthorizationDomain.getDefaultRelativeEntityStorePath() + ": " + boolValue,
                                  null);
                if (boolValue != null && ! boolValue.equals("")) {
                    sGroupHierarchyByMembership = Boolean.valueOf(boolValue).booleanValue();
                }
            } catch (IOException ioe) {
                // ignore
            }
            sGroupHierarchyByMembershipComputed = true;
        }
        return sGroupHierarchyByMembership;
    }
    
    
    // 
    // Pool Helpers
    // 
    
    // On first access, applies the expiry and wait timeout intervals from the entity store properties.
    public List getConnectionPoolConfigs() {
        List connectionPoolConfigs = getReferences(ObjectPoolImplConfig.class);
        if(null != connectionPoolConfigs && !loadedPools) {
            try {
                java.util.Properties authDomainProperties = EntityStoreManager.getEntityStoreProperties(
                AuthorizationDomain.getDefaultRelativeEntityStorePath());

                Long expiryInterval = parseLongProperty(authDomainProperties, "tibcoadmin.database.expiryInterval");
                Long waitTimeoutInterval = parseLongProperty(authDomainProperties, "tibcoadmin.database.waitTimeoutInterval");
                Iterator iter = connectionPoolConfigs.iterator();
                while (iter.hasNext()) {
                    ConnectionPoolImplConfig conPool = (ConnectionPoolImplConfig)iter.next();
                    if (null != expiryInterval && conPool.getExpiryInterval() != expiryInterval.longValue()) {
                        conPool.setExpiryInterval(expiryInterval);
                    }
                    if (null != waitTimeoutInterval && conPool.getWaitTimeoutInterval() != waitTimeoutInterval.longValue()) {
                        conPool.setWaitTimeoutInterval(waitTimeoutInterval);
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            loadedPools = true;
        }
        
        return connectionPoolConfigs;
    }
    
    private Long parseLongProperty(java.util.Properties properties, String key) {
        String value = properties.getProperty(key);
        Long longValue = null;
        try {
            longValue = new Long(value);
        } catch (NumberFormatException nfe) {}
        return longValue;
    }
    
    public ConnectionPoolImplConfig getCacheConnectionPoolConfig() {
        Iterator configsIter = getConnectionPoolConfigs().iterator();
        while (configsIter.hasNext()) {
            ConnectionPoolImplConfig cPoolConf = (ConnectionPoolImplConfig) configsIter.next();
            if (cPoolConf.getName().equals(getCacheConnectionPoolName(getName()))) {
                return cPoolConf;
            }
        }
        return null;
    }
    
    public ConnectionPoolImplConfig getAuthenConnectionPoolConfig() {
        Iterator configsIter = getConnectionPoolConfigs().iterator();
        while (configsIter.hasNext()) {
            ConnectionPoolImplConfig cPoolConf = (ConnectionPoolImplConfig)configsIter.next();
            if (cPoolConf.getName().equals(getAuthenConnectionPoolName(getName()))) {
                return cPoolConf;
            }
        }
        return null;
    }
    
    public ConnectionPoolImplConfig getSyncConnectionPoolConfig() {
        Iterator configsIter = getConnectionPoolConfigs().iterator();
        while (configsIter.hasNext()) {
            ConnectionPoolImplConfig cPoolConf = (ConnectionPoolImplConfig) configsIter.next();
            if (cPoolConf.getName().equals(getSyncConnectionPoolName(getName()))) {
                return cPoolConf;
            }
        }
        return null;
    }
    
    public void addConnectionPoolConfig(ConnectionPoolImplConfig config) {
        addReference(config);
    }
    
    public ConnectionPool getCacheConnectionPool() {
        ConnectionPoolImplConfig aConn = getCacheConnectionPoolConfig();
        if (aConn == null) {
            throw new RuntimeException("Could not find Cache ConnectionPool Config associated with the LdapCorporateRepository");
        }
        return aConn.getConnectionPool();
    }

    public ConnectionPool getAuthenConnectionPool() {
        ConnectionPoolImplConfig aConn = getAuthenConnectionPoolConfig();
        if (aConn == null) {
            throw new RuntimeException("Could not find the Authentication ConnectionPool Config associated with the LdapCorporateRepository");
        }
        return aConn.getConnectionPool();
    }

    public ConnectionPool getSyncConnectionPool() {
        ConnectionPoolImplConfig aConn = getSyncConnectionPoolConfig();
        if (aConn == null) {
            throw new RuntimeException("Could not find the Sync ConnectionPool Config associated with the LdapCorporateRepository");
        }
        return aConn.getConnectionPool();
    }

    public ConnectionFactoryConfig getConnectionFactoryConfig() {
        ConnectionPoolImplConfig aConn = getCacheConnectionPoolConfig();
        if (aConn == null) {
            throw new RuntimeException("Could not find ConnectionPool Config associated with the LdapCorporateRepository");
        }
        return aConn.getConnectionFactory();
    }

    public ConnectionFactory getConnectionFactory() {
        ConnectionFactoryConfig aConFac = getConnectionFactoryConfig();
        if (aConFac == null) {
            throw new RuntimeException("Could not find ConnectionFactory Config associated with the Connection Pool of LdapCorporateRepository");
        }
        return aConFac.getConnectionFactory();
    }

    // ---------  domain life cycle ---------
    
    
    public void onStore(Entity entity)
            throws EntityInvalidSyntaxException, EntityLockedException {
        super.onStore(entity);
        
        // Check we have the system assigned configs for the pool.
        if (getCacheConnectionPool() == null) {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),
                                                   "POF-12021", new Object[0]);
        }
        if (getAuthenConnectionPool() == null) {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),
                                                   "POF-12078", new Object[0]);
        }
        if (getSyncConnectionPool() == null) {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),
                                                   "POF-12079", new Object[0]);
        }

        // Keep the legacy baseDN and searches in sync with the first search param set.
        List aSPSList = getSearchParamSets();
        if (aSPSList != null && aSPSList.size() != 0) {
            getLogger().debug("debugRole", getLogCategory(),
                     "LdapCorporateRepository.onStore: Setting baseDN and search param for backward compatibility",
                     null);
            LdapSearchParamSet sps = (LdapSearchParamSet)aSPSList.get(0);
            mBaseDNList = new ArrayList();
            mBaseDNList.add(sps.getBaseDN());
            mUserSearch = sps.getUserSearch();
            mGroupSearch = sps.getGroupSearch();
        }
        else {
            getLogger().debug("debugRole", getLogCategory(),
                     "LdapCorporateRepository.onStore: Clearing baseDN and search param for backward compatibility",
                     null);
            mBaseDNList.clear();
            mUserSearch = null;
            mGroupSearch = null;
        }
    }

    // ---------  some static ldap helpers ---------
    
    
    // get the string version of the attribute - forcing a trim of the string.
    public static String getAttribute(LDAPEntry ldapEntry, String attrName) {
        LDAPAttribute attr = ldapEntry.getAttribute(attrName);

        String value = null;
        if (attr != null) {
            Enumeration enumVals = attr.getStringValues();
            if (enumVals.hasMoreElements()) {
                value = ((String)enumVals.nextElement()).trim();
            }
        }
        return value;
    }

    public static byte[] getByteAttribute(LDAPEntry ldapEntry, String attrName) {
        LDAPAttribute attr = ldapEntry.getAttribute(attrName);

        byte[] value = null;
        if (attr != null) {
            Enumeration enumVals = attr.getByteValues();
            if (enumVals.hasMoreElements()) {
                value = (byte[])enumVals.nextElement();
            }
        }
        return value;
    }

    public static String getAttributeFromDN(String entryDN, String attrName)
        {
        if (entryDN == null || attrName == null) {
            return null;
        }
        attrName = attrName.trim();

        String[] entryComps = new DN(entryDN).explodeDN(false);
        int i = 0;
        String aComp;
        while (i < entryComps.length) {
            aComp = entryComps[i++].trim();
            String aAttrName = getAttributeNameFromEntryComp(aComp);
            if (aAttrName.equalsIgnoreCase(attrName)) {
                return getAttributeValueFromEntryComp(aComp);
            }
        }
        return null;
    }

    /** answers the attribute name from a DN component of the form <name>"="<value>,
     *    or "" when the component has no name or no value.
     */
    protected static String getAttributeNameFromEntryComp(String strComp)
        {
        int equalsSignPos = strComp.indexOf('=');
        if (equalsSignPos < 1 || equalsSignPos + 1 >= strComp.length()) {
            return "";
        }
        return strComp.substring(0, equalsSignPos).trim();
    }

    protected static String getAttributeValueFromEntryComp(String strComp)
        {
        int equalsSignPos = strComp.indexOf('=');
        if (equalsSignPos < 1 || equalsSignPos + 1 >= strComp.length()) {
            return null;
        }
        return strComp.substring(equalsSignPos + 1).trim();
    }

    // Maps each normalized attribute name to its single value, or to a List
    //    when the attribute has several values.
    public static Map getAttributesMap(LDAPEntry currEntry) {
        Map result = new HashMap();
        Enumeration attrEnum = currEntry.getAttributeSet().getAttributes();
        while (attrEnum.hasMoreElements()) {
            LDAPAttribute currLDAPAttribute = (LDAPAttribute) attrEnum.nextElement();
            Enumeration currValueSet = currLDAPAttribute.getStringValues();
            // Do not add attributes with an empty list of values
            if ( ! currValueSet.hasMoreElements()) {
                continue;
            }
            List valueList = new ArrayList();
            while (currValueSet.hasMoreElements()) {
                valueList.add(currValueSet.nextElement());
            }
            if (valueList.size() == 1) {
                // this is where we strip the list if only one element in it
                result.put(normalizeAttributeName(currLDAPAttribute.getName()), valueList.get(0));
            } else {
                // this is a genuine multivalue
                result.put(normalizeAttributeName(currLDAPAttribute.getName()), valueList);
            }
        }
        return result;
    }
    
    /**
     * Normalizes an attribute name for lookups: lowercase and trim.
     */
    public static String normalizeAttributeName(String name) {
        if (name == null) {
            return null;
        }
        return name.toLowerCase().trim();
    }
}
