/*
 * Represents one directory group read from an LDAP entry and answers membership questions for it
 * against the directory. createGroup builds the instance, with a lowercased, normalized DN as its
 * ID, and collects the entry's member URLs; a non-null URL list marks the group as dynamic.
 * findIsMember resolves the user's DN, tries an LDAP compare on the group's membership attribute,
 * and only if that fails searches each member URL with a user-name filter added. findMembers and
 * getAllChildren gather static members, then dynamic users or child groups found through the
 * member URLs, under one shared search limit. Public entry points borrow a connection from the
 * repository's pool and return it in finally; directory errors go to processLDAPException, and the
 * server is marked down when that reports it unavailable.
 */
package com.tibco.pof.authorization.ldap;

import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.Group;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.authorization.impl.AbstractCorpUser;
import com.tibco.pof.authorization.impl.AbstractGroup;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.InstrumentContextFactory;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Encode;
import com.tibco.pof.util.HashList;
import com.tibco.pof.util.PatternMatcher;
import com.tibco.pof.util.ldap.LDAPDNCompliant;
import com.tibco.pof.util.ldap.LDAPUtils;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.Connection;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ConnectionPool;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.ldap.LdapConnection;
import com.tibco.runtime.pool.ldap.LdapConnectionFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPReferralException;
import netscape.ldap.LDAPUrl;

/** 
 * 
 * <code>LdapGroup</code> is an LDAP implementation of a  {@link com.tibco.pof.authorization.Group}
 * that is a member of a {@link com.tibco.pof.authorization.GroupCollection}.
 * 
 */

public class LdapGroup extends AbstractGroup {
    /**
     * Log category for the static paths (createGroup, getUseLdapUrlForSearch); instance methods
     * log under the repository's own category instead.
     */
    public static final String LOG_CATEGORY = "LdapGroup";


    // corporation group collection this group is a part of
    LdapCorporateRepository mLdapCorpRepo;

    // A non-null list marks this group as a dynamic group
    protected List            mMemberUrls = null; // store the member URLs

    // Static child group
    protected List mStaticChildGroups = new HashList();
    
    // All Children (static and dynamic)
    protected List mAllChildGroups = null;


    /** constructor */
    protected LdapGroup(CorporateRepository _pobGrpColl,
            String _strID,
            String _strGuid,
            String _strName) {
        // The cast requires the repository to be an LdapCorporateRepository; any other
        // CorporateRepository fails here with ClassCastException.
        super(_pobGrpColl, _strID, _strGuid, _strName);
        mLdapCorpRepo = (LdapCorporateRepository) _pobGrpColl;
        // Overwrites the inherited ID with its normalized form, so every group ID has the same
        // lowercased shape as the IDs this class later passes to getGroupByID and stores as map
        // keys.
        mGroupID = normalizeID(mGroupID);
        mGroupName = normalizeName(mGroupName);
    }

    /**
     * Canonicalizes a DN through LDAPDNCompliant and lowercases it, so two spellings of a DN that
     * differ only in letter case yield one ID; returns null when the normalizer gives null, and
     * callers treat that as an unusable DN (createGroup returns no group, member loops skip the
     * value).
     */
    public static String normalizeID(final String _strID) {
        final String strDN = LDAPDNCompliant.normalize(_strID);

        return (strDN != null) ? strDN.toLowerCase() : null;
    }

    /**
     * Names are returned unchanged, so a group name keeps the case and spacing it was given.
     */
    public static String normalizeName(final String _strName) {
        return _strName;
    }

    /**
     * Cache for getLoggingName; it is filled once and not rebuilt if the name or ID changes later.
     */
    private String loggingName = null;

    /** name and ID of this group, as used in log messages
     */
    protected String getLoggingName() {
        // Built on first use only; for a group named Sales with ID cn=sales,o=example the label is
        // Sales(cn=sales,o=example).
        if (loggingName == null) {
            loggingName = getName() + "(" + getID() + ")";
        }

        return loggingName;
    }

    /** Creates a group from an LDAP entry, reading its name, its guid (if exposed)
     * and its member URLs.
     * @param _ldapGroupCol the repository the group belongs to
     * @param _le the LDAP entry of the group
     * @return the group, or null if its name or ID can't be determined
     */
    public static Group createGroup(final LdapCorporateRepository _ldapGroupCol, final LDAPEntry _le) {

        // The group's name comes from the repository's configured group-name attribute; an entry
        // without it yields no group at all.
        final String strAttrDN = LdapCorporateRepository.getAttribute(_le,
                          _ldapGroupCol.getGroupNameAttribute());

        if (strAttrDN == null) {
            Logger.getLogger().debug("debugRole", LOG_CATEGORY,
                                     "Failed to find group name in attributes.",
                                     null);
            return null;
        }
        // Trimmed so surrounding blanks in the attribute value do not reach the stored name.
        final String strName = strAttrDN.trim();

        // The name stored on the group is whatever the repository's getPOFName derives from the
        // entry DN and the trimmed attribute, not the raw attribute value.
        final String strGid = _ldapGroupCol.getPOFName(_le.getDN(), strName);

        // The ID is the normalized, lowercased DN; a DN the normalizer cannot handle also yields
        // no group.
        final String strID = normalizeID(_le.getDN());

        if (strID == null) {
            Logger.getLogger().debug("debugRole", LOG_CATEGORY,
                                     "Failed to normalize group id from its DN.",
                                     null);
            return null;
        }

        // get the guid, if available
        String strGuid = null;
        // The guid is read only when the repository exposes object guids; it stays null when not
        // exposed, when the byte attribute is absent, or when Encode.encode throws, in which case
        // the error is logged at debug and the group is still created.
        if (_ldapGroupCol.isCorpObjectGuidExposed()) {
            byte[] guidSval =_ldapGroupCol.getByteAttribute(_le,
                                                            _ldapGroupCol.getGroupGuidAttribute());
            if (guidSval != null) {
                try {
                    strGuid = Encode.encode(guidSval);
                } catch (Exception ex) {
                    Logger.getLogger().debug("errorRole",
                                             LOG_CATEGORY,
                                             Logger.getExceptionStackTrace(ex),
                                             null);
                }
            }
        }

        final LdapGroup group = new LdapGroup(_ldapGroupCol,
                                              strID,
                                              strGuid,
                                              strGid);

        // Every value of the member-URL attribute is handed to addMemberUrl; a value that fails to
        // parse is logged and skipped, so the remaining URLs still load.
        LDAPAttribute memberAttr = _le.getAttribute(_ldapGroupCol.getGroupMemberURLAttribute());

        if (memberAttr != null) {
            for (Enumeration valueList = memberAttr.getStringValues();
                    valueList.hasMoreElements(); ) {
                final String strValue = (String) valueList.nextElement();

                try {
                    group.addMemberUrl(strValue.trim());
                } catch (MalformedURLException ex) {
                    Logger.getLogger().debug("errorRole",
                                             LOG_CATEGORY,
                                             Logger.getExceptionStackTrace(ex),
                                             null);
                }
            }
        }
        return group;
    }

    // **********************************************************************
    // Group Authorization API:
    // **********************************************************************
    @Override
    public List getStaticChildren() throws ServerNotAvailableException {
        // Returns the field itself, so anything a caller does to the list changes this group's
        // static children.
        return mStaticChildGroups;
    }

    /**Adds groups to static children of this group */
    protected void addStaticChildGroup(Group group) {
        // The contains check keeps a group from being recorded twice as a static child.
        if (!mStaticChildGroups.contains(group)) {
            mStaticChildGroups.add(group);
        }
    }

    /**
     * Turns one memberURL value into a complete search URL: parses it, supplies the repository's
     * host and port when the URL names no host, drops any attribute list, and appends the rebuilt
     * URL string to mMemberUrls.
     */
    protected void addMemberUrl(final String _strMemberUrl)
            throws MalformedURLException {
        // The list is created before parsing, so the group becomes dynamic as soon as any
        // memberURL value is offered, even if every value then fails to parse and the list stays
        // empty.
        if (mMemberUrls == null) {
            mMemberUrls = new ArrayList(11);
        }

        try {

            // Convert from memberURL to LDAPSearch URL
            // In the memberURL the host and port are optional
            final LDAPUrl member = new LDAPUrl(_strMemberUrl);

            // get the host and the port
            String strHost = member.getHost();
            // The URL's own port is kept whenever it names a host; the port is replaced only
            // together with the host.
            int iPort = member.getPort();

            // Check for any missing parameters (ie - host & port)
            if ((strHost == null) || (strHost.length() == 0)) {
                // Fill in the repository host information
                strHost = mLdapCorpRepo.getHost();
                iPort = mLdapCorpRepo.getPort();
            }

            // build the local LDAPUrl then...
            // Build an empty attribute array
            final LDAPUrl locMember = new LDAPUrl(strHost, iPort, member.getDN(),
                                                  new String[0], member.getScope(),
                                                  member.getFilter());

            // Stored as a string; each search parses it again into an LDAPUrl.
            mMemberUrls.add(locMember.getUrl());
        } catch (MalformedURLException ex) {
            System.err.println("Error parsing member URL " + _strMemberUrl);
            // Rethrown after printing so createGroup can log the failure and move on to the next
            // value.
            throw ex;
        }
    }

    /** checks if user concerned (represented by _oAuthCntxt) is either statically or
     * dynamically a member of this group (see how searches are different
     * with static and dynamic groups in their Javadocs )
     * 
     * @see #isStaticMember
     * @see #isDynamicMember
     */
    @Override
    public boolean findIsMember(final AuthenticationContext _oAuthCntxt)
            throws AllocationException, ServerNotAvailableException {
        // Decides membership in this group alone (not its children): static membership first, then
        // dynamic; an unknown user or a directory error handled without rethrow gives false.
        final String strUserName = _oAuthCntxt.getUserName();
        ConnectionPool pool = null;
        Connection con = null;
        TimeTracker lSession = null;

        try {
            // Getting the connection
            pool = mLdapCorpRepo.getCacheConnectionPool();

            // Profiling
            final InstrumentCollection instCol = mLdapCorpRepo.getDomain().getInstrumentCollection();
            // When the interval instrument is enabled, the user name is set as the instrument
            // context and a timer is started under the group's name; the finally block stops it.
            if (instCol.isInstrumentEnabled(
                        "INTERVAL_FIND_IS_MEMBER")) {
                InstrumentContextFactory.set(strUserName);
                lSession =
                        instCol.getTimeInstrument("INTERVAL_FIND_IS_MEMBER").start(getName());
            }

            // The borrowed connection is shared by both membership checks below and returned
            // exactly once in finally.
            con = (Connection) pool.getConnection();

            // Try to get the user DN based on the provided user name
            final String strUserDN = mLdapCorpRepo.getUserDNFromName(strUserName);

            if (strUserDN == null) {
                // User DN not found
                return false;
            }

            //Irrespective of whether this is a static/dynamic group, we will first check if it is a member statically.
            if (isStaticMember(pool, con, strUserName, strUserDN)) {
                return true;
            } else {
                if (isDynamicMember(pool, con, strUserName)) {
                    return true;
                } else {
                    return false;
                }
            }

        } catch (LDAPException lex) {
            // Process the exception and return if it is valid..
            try {
                ((LdapConnection)   con).processLDAPException(lex,
                                                            Logger.getLogger(),
                                                            Logger.getExceptionStackTrace(
                                                                    lex));
            } catch (ServerNotAvailableException ex) {
                // Mark the server as down if required
                pool.markServerDownIfRequired(lex, con);

                throw ex;
            }
        } finally {
            // The connection is returned only when both the pool and the connection were obtained,
            // so a failure while borrowing returns nothing.
            if ((pool != null) && (con != null)) {
                pool.returnObject(con);
            }

            // Profiling
            if (lSession != null) {
                lSession.stop();
            }

        }
        // Reached only after an LDAPException that processLDAPException accepted without throwing.
        return false;
    }

    /** determines if _strUserName is a member of the group by doing a
     * compare of the DN of the user with the string values of the
     * group membership attribute (whose name is set when the repository
     * is created)
     */
    protected boolean isStaticMember(final ConnectionPool _pool,
            final Connection _con, String _strUserName, String _strUserDN)
            throws AllocationException, ServerNotAvailableException {
        // The value compared is the unescaped form of the user's DN, built by
        // LDAPDNCompliant.unEscapeDN with its flag set to true.
        String strExactUserDN = LDAPDNCompliant.unEscapeDN(_strUserDN, true);

        // One attribute with a single value: the repository's membership attribute name paired
        // with the user's DN.
        LDAPAttribute attrMember = new LDAPAttribute(mLdapCorpRepo.getGroupMembershipAttribute(),
                                                     strExactUserDN);
        if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
            mLdapCorpRepo.getLogger().debug("debugRole",
                                            mLdapCorpRepo.getLogCategory(),
                                            "LdapGroup-isStaticMember: Searching Group " +
                    getLoggingName() + " for attribute " +
                    mLdapCorpRepo.getGroupMembershipAttribute() +
                    " matching user DN (" + strExactUserDN + ")",
                                            null);
        }

        boolean bStaticMembership = false;
        // The pooled connection wraps an SDK LDAPConnection; compare is issued on that handle
        // directly.
        LDAPConnection ld = (LDAPConnection)_con.getHandle();

        // Profiling
        TimeTracker lTimeInterSession = null;
        // The start time is always taken, but the elapsed time is logged only while debugRole is
        // active.
        long start = System.currentTimeMillis();
        long end;

        try {
            final InstrumentCollection instCol = mLdapCorpRepo.getDomain().getInstrumentCollection();
            if (instCol.isInstrumentEnabled(
                        "INTERVAL_FIND_IS_STATIC_MEMBER")) {
                InstrumentContextFactory.set(_strUserName);
                lTimeInterSession =
                        instCol.getTimeInstrument("INTERVAL_FIND_IS_STATIC_MEMBER").start(getName());
            }
            
            // Do the search
            if (ld.compare(this.getID(), attrMember)) {
                bStaticMembership = true;
            }
        } catch (final LDAPException lex) {
            // Process the exception and return if it is valid..
            try {
                ((LdapConnection) _con).processLDAPException(lex,
                                                           Logger.getLogger(),
                                                           Logger.getExceptionStackTrace(
                                                                   lex));
            } catch (ServerNotAvailableException ex) {
                // Mark the server as down if required
                _pool.markServerDownIfRequired(lex, _con);

                throw ex;
            }

        } finally {
            // Profiling
            if (lTimeInterSession != null) {
                // The timer is stopped and the interval logged even when the compare failed or an
                // exception is on its way out.
                lTimeInterSession.stop();
            }
            if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
                end = System.currentTimeMillis();
                mLdapCorpRepo.getLogger().debug("debugRole",
                                                mLdapCorpRepo.getLogCategory(),
                                                "INTERVAL_FIND_IS_STATIC_MEMBER = " +
                        (end - start) + " msec", null);
            }

        }
        // The result line is logged only on the normal path; a rethrown exception skips it.
        if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
            mLdapCorpRepo.getLogger().debug("debugRole",
                                            mLdapCorpRepo.getLogCategory(),
                                            "LdapGroup-isStaticMember: Result for checking user (" +
                    _strUserName + ") as static member of Group " +
                    getLoggingName() + " is found: " + bStaticMembership,
                                            null);
        }
        return bStaticMembership;
    }

    /** Determines if the user represented by the _strUserName string
     *  is a member dynamically. This is determined by searching each member URL
     *  with its filter combined with a filter on the name attribute of the user.
     */
    protected boolean isDynamicMember(final ConnectionPool _pool,
            final Connection _con, final String _strUserName)
            throws LDAPException, ServerNotAvailableException, AllocationException {
        // no sense to search if we havent anything to search in the first place
        if (mMemberUrls == null) {
            // A group with no member-URL list has no dynamic members, so no search is made.
            return false;
        }
        if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
            mLdapCorpRepo.getLogger().debug("debugRole",
                                            mLdapCorpRepo.getLogCategory(),
                                            "LdapGroup-isDynamicMember: Searching for user (" +
                    _strUserName + ") using member urls for Group " +
                    getLoggingName(), null);
        }

        boolean bDynamicMembership = false;
        // One map receives the names found by every member-URL search in turn; searchEntriesForUrl
        // only adds keys not already present, and any key found (that passes the domain check)
        // settles membership.
        Map map = new HashMap(1);
        String strSearchUserName;
        String strSearchNetBIOSName = null;

        // Name Resolution
        if (mLdapCorpRepo.isUsingNetBIOSDomainBasedNames()) {
            strSearchUserName = AuthorizationDomain.getNameWithoutNetBIOSDomain(_strUserName);
            strSearchNetBIOSName = AuthorizationDomain.getNetBIOSDomainName(_strUserName);
            if (strSearchNetBIOSName != null) {
                strSearchNetBIOSName = strSearchNetBIOSName.toLowerCase();
            }
        } else {
            strSearchUserName = _strUserName;
        }

        // Profiling
        TimeTracker lSession = null;
        long start;
        long end;
        start = System.currentTimeMillis();

        try {
            // Profiling
            final InstrumentCollection instCol = mLdapCorpRepo.getDomain().getInstrumentCollection();
            if (instCol.isInstrumentEnabled(
                        "INTERVAL_FIND_IS_DYNAMIC_MEMBER")) {
                InstrumentContextFactory.set(_strUserName);
                lSession =
                        instCol.getTimeInstrument("INTERVAL_FIND_IS_DYNAMIC_MEMBER").start(getName());
            }

            // Member URLs are tried in stored order and the loop stops at the first URL that
            // yields a matching entry.
            for (int stri = 0; stri < mMemberUrls.size(); stri++) {
                String strMemberUrl = (String) mMemberUrls.get(stri);
                final String strFilteredUrl;
                try {
                    // ANDs name-attribute=escaped-name onto the URL's filter and asks only for the
                    // name attribute; with URL filter (dept=7), name attribute uid and user a*b
                    // the filter becomes (&(dept=7)(uid=a\2ab)).
                    strFilteredUrl =
                            addFilterAttributesToUrl(
                                    strMemberUrl,
                                    mLdapCorpRepo.getUserNameAttribute() + '=' +
                                    escapeFilterValue(strSearchUserName),
                                    new String[] {
                                        mLdapCorpRepo.getUserNameAttribute() },
                                        true
                            );
                    // Limit 0 and group mode false: entries are read as users and keyed by their
                    // converted user names; a referral is logged and skipped, a size-limit result
                    // throws SearchLimitException.
                    searchEntriesForUrl(_pool, _con, map, strFilteredUrl, 0, false,null);
                    // Any key present means the user matched, unless a domain was given and the
                    // key's domain part differs from it.
                    for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
                        final String key = (String) iter.next();

                        // The domain of each found name is compared ignoring case; keys from
                        // another domain are passed over rather than counted.
                        if ((strSearchNetBIOSName != null) &&
                                (!strSearchNetBIOSName.equalsIgnoreCase(AuthorizationDomain.getNetBIOSDomainName(key)))) {
                            continue;
                        }

                        bDynamicMembership = true;
                        break;
                    }
                    // Stops the outer loop too once a match is found, so later URLs are not
                    // searched.
                    if (bDynamicMembership)
                    {
                        break;
                    }
                } catch (MalformedURLException ex) {
                    // More likely that a malformed entry was placed
                    // in the group entry.
                }

            }
        } finally {
            // Profiling
            if (lSession != null) {
                // The timer is stopped and the interval logged even when a search throws.
                lSession.stop();
            }
            if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
                end = System.currentTimeMillis();
                mLdapCorpRepo.getLogger().debug("debugRole",
                                                mLdapCorpRepo.getLogCategory(),
                                                "INTERVAL_FIND_IS_DYNAMIC_MEMBER = " +
                        (end - start) + " msec", null);
            }
        }
        // The result line is logged only when no exception left the loop.
        if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
            mLdapCorpRepo.getLogger().debug("debugRole",
                                            mLdapCorpRepo.getLogCategory(),
                                            "LdapGroup-isDynamicMember: Result for checking user (" +
                    _strUserName + ") as dynamic member of Group " +
                    getLoggingName() + " is found: " + bDynamicMembership,
                                            null);
        }

        return bDynamicMembership;
    }

    // Escapes the characters that have a meaning in an LDAP filter value
    private static String escapeFilterValue(final String _value) {
        if (_value == null) {
            return null;
        }
        final StringBuffer sBuf = new StringBuffer(_value.length());
        for (int i = 0; i < _value.length(); i++) {
            final char c = _value.charAt(i);
            switch (c) {
                case '\\':
                    sBuf.append("\\5c");
                    break;
                case '*':
                    sBuf.append("\\2a");
                    break;
                case '(':
                    sBuf.append("\\28");
                    break;
                case ')':
                    sBuf.append("\\29");
                    break;
                case '\0':
                    sBuf.append("\\00");
                    break;
                default:
                    sBuf.append(c);
            }
        }
        return sBuf.toString();
    }

    /** implementation of the Authorization API.
     *  Finds the static and dynamic members of this group matching the
     *  pattern, up to the given limit.
     */
    @Override
    public int findMembers(final Map _mapMembersList,
            final String _regexPattern, final int _iLimit)
    throws AllocationException, ServerNotAvailableException, SearchLimitException {        
        ConnectionPool pool = null;
        Connection con = null;

        try {
            pool = mLdapCorpRepo.getCacheConnectionPool();
            con = (Connection) pool.getConnection();

            // Returning from inside try still runs finally, so the connection goes back to the
            // pool before the count reaches the caller.
            return findMembers(pool, con, _mapMembersList, _regexPattern,
                               _iLimit);
        } catch (LDAPException lex) {
            // Process the exception and return if it is valid..
            try {
                ((LdapConnection) con).processLDAPException(lex,
                                                          Logger.getLogger(),
                                                          Logger.getExceptionStackTrace(
                                                                  lex));
            } catch (ServerNotAvailableException ex) {
                // Mark the server as down if required
                pool.markServerDownIfRequired(lex, con);

                throw ex;
            }
        } finally {
            if ((pool != null) && (con != null)) {
                pool.returnObject(con);
            }
        }
        // Reached only after an LDAPException that processLDAPException accepted without throwing.
        return 0;
    }
    
    /**
     * @return true (all group members are also considered group members of parent groups)
     */
    @Override
    public boolean getInheritMembersFromChildren() {
    	// Members of child groups are counted as members of this group as well.
    	return true;
    }

    /**
     * Gathers static members, then dynamic ones, into _mapMembersList under one limit: 0 means
     * none, a negative limit takes the repository's corporate-user search limit, a positive one is
     * used as given. With limit 10 and 4 new static members, the dynamic search gets the remaining
     * 6.
     */
    protected synchronized int findMembers(final ConnectionPool _pool,
            final Connection _con,
            final Map _mapMembersList,
            final String _strPattern, final int _iLimit) 
    throws LDAPException, ServerNotAvailableException,
            AllocationException, SearchLimitException {
        int iSearchCnt = 0;
        int iEffectiveLimit = 0;
        boolean bExceededLimit = false;

        // Set the effective limit (0 means no limit)
        if (_iLimit != 0) {
            if (_iLimit < 0) {
                // Get the limit from the LdapCorporateRepository
                iEffectiveLimit = mLdapCorpRepo.getCorpUsersSearchLimit();
            } else {
                iEffectiveLimit = _iLimit;
            }
        }
        // Do the search
        int iCount = iEffectiveLimit;

        // Get all static members matching _strPattern
        iSearchCnt += searchStaticMembers(_pool, _con, _mapMembersList,
                                          _strPattern, iCount);

        // With no limit the remaining count stays 0, which the dynamic search also reads as
        // unlimited.
        if (iEffectiveLimit != 0) {
            // Recalculate the count
            iCount = iEffectiveLimit - iSearchCnt;
            if (iCount <= 0) {
                // Static members already reach the search limit
                bExceededLimit = true;
            }
        }

        // The static members have used the whole limit, e.g. limit 10 and 10 static members found;
        // the dynamic members are only probed to see whether any of them would add an eleventh
        // name.
        if (bExceededLimit) {
            final HashMap tmpUsers = new HashMap();

            // Do a fake search of all the dynamic members so we can determine if
            // the number of users exceed the iLimit value after adding the users found
            // in the actual static member search.
            searchDynamicMembers(_pool, _con, tmpUsers, _strPattern,
                                 iEffectiveLimit);

            // Any dynamic member not found yet exceeds the limit
            for (Iterator iterUsers = tmpUsers.keySet().iterator();
                    iterUsers.hasNext(); ) {
                // A dynamic member already listed as a static member costs nothing; only a name
                // not yet in the map means the limit is exceeded.
                if (!_mapMembersList.containsKey(iterUsers.next())) {
                    final AuthDomain ad = AuthorizationDomain.instance();
                    final AuthenticationContext actx =
                            ad.getDefaultAuthenticationContext();
                    // The exception carries the default authentication context's locale, the
                    // message key and the effective limit.
                    throw new SearchLimitException(actx.
                                                   getLocale(),
                                                   "POF-12100",
                                                   iEffectiveLimit, null);
                }
            }
        } else {
            // Now do a real search up to the limit.
            iSearchCnt += searchDynamicMembers(_pool, _con, _mapMembersList,
                                               _strPattern,
                                               iCount);
        }

        // The total counts only names newly added to the map by this call.
        return iSearchCnt;
    }

    /** searches all the static members of this group with respect to the iLimit
     * and _strPattern
     */
    protected synchronized int searchStaticMembers(final ConnectionPool _pool,
                                          final Connection _con,
                                          final Map _mapMembersList,
                                          final String _strPattern,
                                          final int iLimit)
            throws SearchLimitException, LDAPException,
            ServerNotAvailableException, AllocationException {
        if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
            mLdapCorpRepo.getLogger().debug("debugRole",
                                            mLdapCorpRepo.getLogCategory(),
                                            "LdapGroup-searchStaticMembers: Reading Group " +
                    getLoggingName() + " for attribute " +
                    mLdapCorpRepo.getGroupMembershipAttribute() +
                    " to get all valid user members matching (" +
                    (isEmpty(_strPattern) ? "*" : _strPattern) + ")", null);
        }

        // iCount counts names added; iRemaining counts down from the limit to detect the overflow.
        int iCount = 0;
        int iRemaining = iLimit;

        try {
            final LDAPConnection ld = (LDAPConnection) _con.getHandle();
            LDAPEntry le = null;

            try {
                // Reads only the membership attribute of the group's own entry, addressed by its
                // normalized ID.
                le = ld.read(getID(),
                             new String[] {
                             mLdapCorpRepo.getGroupMembershipAttribute() });
            } catch (LDAPException lex) {
                // Process the exception and return if it is valid..
                try {
                    ((LdapConnection) _con).processLDAPException(lex,
                                                               Logger.getLogger(),
                                                               Logger.getExceptionStackTrace(
                                                                       lex));
                } catch (ServerNotAvailableException ex) {
                    // Mark the server as down if required
                    _pool.markServerDownIfRequired(lex, _con);

                    // A missing server aborts the whole search after being marked down.
                    throw ex;
                }
                // The dn of the group might point to a group that does not exist any more
                if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
                    mLdapCorpRepo.getLogger().debug("debugRole",
                                                    mLdapCorpRepo.getLogCategory(),
                                                    "Searching for group (" +
                            getID() +
                            ") that does not exist any more.", null);
                }
                // Any other read error is taken to mean the group entry no longer exists, and no
                // members are reported.
                return 0;
            } // catch

            // The user may be interested in all static members or based on a pattern
            PatternMatcher pm = new PatternMatcher(_strPattern);

            // Collect all static user DNs
            final LDAPAttribute attr = le.getAttribute(mLdapCorpRepo.getGroupMembershipAttribute());
            // A group entry without the membership attribute has no static members.
            if (attr == null) {
                return iCount;
            }

            // The values are read through LdapConnection.getAttributeValues with the raw handle
            // and the entry; attr above serves only as the presence check.
            final Iterator memberDNs = LdapConnection.getAttributeValues(ld, le,
                                                                       mLdapCorpRepo.getGroupMembershipAttribute()).
                                          iterator();
            while (memberDNs.hasNext()) {
                String strMemberDN = (String) memberDNs.next();

                // start processing
                final String strMemberDNID = normalizeID(strMemberDN);

                // skip members that are groups
                if ((strMemberDNID != null) && (mLdapCorpRepo.getGroupByID(strMemberDNID ,false) == null)) {
                    String strUserDN = strMemberDN;
                    
                    String strUserName;
                    try 
                    {
                    	// Resolution of the DN to a user name passes the repository's
                    	// optimistic-membership setting through.
                    	strUserName = mLdapCorpRepo.getUserNameFromDN(strUserDN,
                                                           mLdapCorpRepo.isUsingOptimisticUserMembership());
                    }
                    catch (AllocationException ae)
                    {
                    	// Members that can't be resolved to a user are ignored
                    	strUserName = null;
                    }

                    if (strUserName != null) {
                        // normalize
                        strUserName = AbstractCorpUser.toPofUserName(
                                              mLdapCorpRepo.getPOFName(strUserDN,
                                strUserName));
                        if (pm.matches(strUserName)) {
                            boolean bAddUser = true;

                            // check for already added user
                            if (_mapMembersList.containsKey(strUserName)) {
                                bAddUser = false;
                            }

                            if (bAddUser) {
                                // check for the boundaries
                                if (iLimit != 0) {
                                    // Decremented before adding: with limit 3 the fourth new name
                                    // takes iRemaining to -1 and throws, leaving the first three
                                    // in the caller's map.
                                    if (--iRemaining < 0) {
                                        final AuthDomain ad = AuthorizationDomain.instance();
                                        final AuthenticationContext actx =
                                                ad.getDefaultAuthenticationContext();
                                        throw new SearchLimitException(actx.
                                                getLocale(),
                                                "POF-12100",
                                                iLimit, null);
                                    }
                                }
                                // Add it first
                                _mapMembersList.put(strUserName, null);
                                iCount++;
                            }
                        }
                    }
                }
            } // end of while

        } finally {
            // The count is logged even when a limit or server exception is leaving the method.
            if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
                mLdapCorpRepo.getLogger().debug("debugRole",
                                                mLdapCorpRepo.getLogCategory(),
                                                "LdapGroup-searchStaticMembers: Returning " +
                        iCount +
                        " valid user members for Group " + getLoggingName(),
                                                null);
            }
        }

        return iCount;
    }

    // **********************************************************************
    // Dynamic Groups helper API:
    // **********************************************************************
    protected int searchDynamicMembers(final ConnectionPool _pool,
            final Connection _con,
            final Map _mapMembersList,
            final String _pattern,
            final int _iLimit)
    throws LDAPException, ServerNotAvailableException,
              AllocationException, SearchLimitException {
        // Dynamic users are found through the member URLs and added straight into the caller's
        // map, with the caller's pattern and limit.
        if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
            mLdapCorpRepo.getLogger().debug("debugRole",
                                            mLdapCorpRepo.getLogCategory(),
                                            "LdapGroup-searchDynamicMembers: Searching for all valid user members matching (" +
                    (isEmpty(_pattern) ? "*" : _pattern) +
                    ") using member urls for Group " + getLoggingName(),
                                            null);
        }
        // Group mode false makes searchDynamicChildren read entries as users and return the number
        // of new user names.
        int iCount = searchDynamicChildren(_pool, _con, _mapMembersList,
                                           _pattern, _iLimit, false);

        if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
            mLdapCorpRepo.getLogger().debug("debugRole",
                                            mLdapCorpRepo.getLogCategory(),
                                            "LdapGroup-searchDynamicMembers: Returning " +
                    iCount + " valid user members for Group " +
                    getLoggingName(), null);
        }

        return iCount;
    }

    @Override
    public List getAllChildren() throws AllocationException, ServerNotAvailableException
    {
        // Built once and cached: static children first, then dynamic child groups not already
        // present; later calls return the same list without searching again.
        if (mAllChildGroups == null) {
            mAllChildGroups = new HashList();
            // Add static children
            mAllChildGroups.addAll(mStaticChildGroups);
            // Add dynamic children
            Collection dynamicGroups = getDynamicChildGroups();
            // Dynamic children already listed as static are not added a second time.
            for (Iterator itr = dynamicGroups.iterator(); itr.hasNext(); 
            ) {
                Group g = (Group) itr.next();
                if (!mAllChildGroups.contains(g)) {
                    mAllChildGroups.add(g);
                }
            }
        }
        return mAllChildGroups;
    }

    // Searches the dynamic child groups
    protected Collection getDynamicChildGroups()
        throws AllocationException, ServerNotAvailableException {

        // Borrows a pooled connection for the search and returns it in every case; a directory
        // error accepted by processLDAPException yields an empty list.
        ConnectionPool pool = null;
        Connection con = null;

        try {
            pool = mLdapCorpRepo.getCacheConnectionPool();
            con = (Connection) pool.getConnection();

            // Returning from inside try still runs finally, so the connection is back in the pool
            // before the caller gets the groups.
            return getDynamicChildGroups(pool, con);
        } catch (LDAPException lex) {
            // Process the exception and return if it is valid..
            try {
                ((LdapConnection) con).processLDAPException(lex,
                                                          Logger.getLogger(),
                                                          Logger.getExceptionStackTrace(
                                                                  lex));
            } catch (ServerNotAvailableException ex) {
                // Mark the server as down if required
                pool.markServerDownIfRequired(lex, con);

                throw ex;
            }
            // Empty result when processLDAPException treats the error as non-fatal.
            return new ArrayList();
        } finally {
            if ((pool != null) && (con != null)) {
                pool.returnObject(con);
            }
        }
    }

    /**
     * Collects the child groups reachable through the member URLs, with no pattern and no limit;
     * the result is the key set of a map from group objects to null, so each group appears once.
     */
    protected Collection getDynamicChildGroups(final ConnectionPool _pool,
                                               final Connection _con)
            throws LDAPException, ServerNotAvailableException, AllocationException {

        if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
            mLdapCorpRepo.getLogger().debug("debugRole",
                                            mLdapCorpRepo.getLogCategory(),
                                            "LdapGroup-getDynamicChildGroups: Searching for all valid child groups using member urls for Group " +
                    getLoggingName(), null);
        }

        HashMap hmChildList = new HashMap();

        // Group mode true makes searchDynamicChildren resolve the found DNs to groups known to the
        // repository before putting them in the map.
        int iCount = searchDynamicChildren(_pool, _con, hmChildList, null, 0, true);

        if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
            mLdapCorpRepo.getLogger().debug("debugRole",
                                            mLdapCorpRepo.getLogCategory(),
                                            "LdapGroup-getDynamicChildGroups: Returning (" +
                    iCount + ") valid child groups for Group " +
                    getLoggingName(), null);
        }

        return hmChildList.keySet();
    }

    /**
     * For every member URL and every repository search-parameter set whose base DN is scoped with
     * the URL's base DN, runs one search with that set's group or user filter. Users go straight
     * into _childMap; group IDs are gathered first and resolved to known groups at the end. The
     * limit is tracked across all searches.
     */
    protected int searchDynamicChildren(final ConnectionPool _pool,
                                        final Connection _con,
                                        final Map _childMap,
                                        final String _pattern,
                                        final int _iLimit, final boolean _bGroups)
            throws SearchLimitException, LDAPException,
            ServerNotAvailableException, AllocationException {
        // A static group yields no dynamic children.
        if (mMemberUrls == null) {
            return 0;
        }        
        int iCount = 0;
        int iRemaining = _iLimit;
        boolean bExceededLimit = false;

        // The temporary Map is used to store Group IDs,
        // which are resolved to groups once all member urls are searched
        final Map tmpUsers = new HashMap(11);

        // Scope the member urls based on any available scoping
        for (int stri = 0; stri < mMemberUrls.size(); stri++) {
            String strMemberUrl = (String) mMemberUrls.get(stri);
            LDAPUrl ldapSearch;

            try {
                // A stored URL that fails to parse is skipped and the next one is tried.
                ldapSearch = new LDAPUrl(strMemberUrl);
            } catch (MalformedURLException mex) {
                // More likely that a malformed entry was placed
                // in the group entry. Check we are on to the next
                // one.
                continue;
            }

            // Search each scoped area under the group if not done already
            String strUnscopedBaseDN = ldapSearch.getDN();
            // Each configured search-parameter set supplies a base DN plus user and group search
            // filters.
            for (Iterator ssitr = mLdapCorpRepo.getSearchParamSets().iterator();
                    ssitr.hasNext(); ) {
                LdapSearchParamSet sps = (LdapSearchParamSet) ssitr.next();
                String strScopedBaseDN = sps.getBaseDN();

                // Check if either DN is scoped by the other
                if (LDAPUtils.isDNScoped(strUnscopedBaseDN, strScopedBaseDN) ||
                        LDAPUtils.isDNScoped(strScopedBaseDN, strUnscopedBaseDN)) {

                    // Child groups are found with the parameter set's group search filter.
                    if (_bGroups) {
                        // Use the group search when collecting child groups
                        iCount += searchDynamicChildren(_pool, 
                                                        _con,
                                                        _childMap,
                                                        _pattern,
                                                        _iLimit,
                                                        _bGroups,
                                                        tmpUsers,
                                                        strMemberUrl,
                                                        strScopedBaseDN,
                                                        sps.getGroupSearch(),
                                                        iRemaining,
                                                        bExceededLimit);
                    } else {
                        // As the user search is used to determine that a dynamic user
                        // is a user, this also needs to be used when collecting
                        // valid users
                        iCount += searchDynamicChildren(_pool,
                                                        _con,
                                                        _childMap,
                                                        _pattern,
                                                        _iLimit,
                                                        _bGroups,
                                                        tmpUsers,
                                                        strMemberUrl,
                                                        strScopedBaseDN,
                                                        LdapConnection.getActiveUserSearch(
                                                                mLdapCorpRepo.getVendorObject(),
                                                                sps.
                                                                getUserSearch(),
                                                                (LdapConnection)_con),
                                                        iRemaining,
                                                        bExceededLimit);
                    }

                    // After each search the remaining count is recomputed; once it reaches zero,
                    // every later search runs as a probe that throws if it finds anything new.
                    if (_iLimit != 0) {
                        // Recalculate the count
                        iRemaining = _iLimit - iCount;
                        if (iRemaining <= 0) {
                            bExceededLimit = true;
                        }
                    }
                } // If DN is scoped
            } // For each set of search parameters
        } // For each member url

        // Users have been added to _childMap directly
        if (!_bGroups) {
            // In user mode the count is of names added directly to _childMap.
            return iCount;
        }

        // In group mode the value returned is this resolution count, not the search count.
        int iGroupCount = 0;

        // Resolve the collected group IDs and add the groups
        // that are not in the map yet
        for (Iterator iterGroups = tmpUsers.keySet().iterator();
                iterGroups.hasNext();) 
        {
            String strGroupId = (String) iterGroups.next();
            // Found DNs that the repository does not know as groups are traced and left out.
            LdapGroup group = (LdapGroup)mLdapCorpRepo.getGroupByID(strGroupId, false);
            
            if (group != null) { 
                // If the group is not in the already added list then add it
                if (!_childMap.containsKey(group)) {
                    _childMap.put(group, null);
                    iGroupCount++;
                }               
            } else {
                // The trace records the message key with the unresolved ID as its argument.
                mLdapCorpRepo.getLogger().trace("POF-12051", null, new Object [] {strGroupId});
            }
        }
        return iGroupCount;
    }
    
    /**  
     * Search each scoped area under the Group
     * The temporary Map is passed in and used to determine if the
     * Search Limit is exceeded, or, to store Group IDs
     * 
     * @param _pool Connection Pool
     * @param _con Connection
     * @param _childMap In/Out Parameter: Map of child items
     * @param _tmpMap Temporary Map of child items
     * @return the count of entries added
     */
    protected int searchDynamicChildren(final ConnectionPool _pool,
                                        final Connection _con,
                                        final Map _childMap,
                                        final String _pattern,
                                        final int _iLimit, 
                                        final boolean _bGroups,
                                        final Map _tmpMap,
                                        final String _strMemberUrl,
                                        final String _baseDn,
                                        final String _strSearchFilter,
                                        final int _remaining,
                                        final boolean _bExceededLimit)
        throws SearchLimitException, LDAPException,
        ServerNotAvailableException, AllocationException
    {
        int iCount = 0;
        // The attribute read and requested is the repository's group-name or user-name attribute,
        // depending on _bGroups.
        String strAttrName = mLdapCorpRepo.getGroupOrUserNameAttribute(_bGroups);

        // Need to create a filter and add an attribute
        String strFullSearchFilter = MessageFormat.format(LdapCorporateRepository.getGroupSearchWithPattern(_strSearchFilter, strAttrName),
                                                          new String[] {LdapCorporateRepository.createSearchString(_pattern) }
                );

        final String strFilteredUrl;

        try {
            // The combined filter is ANDed onto the URL's own filter, only the name attribute is
            // requested, and a subtree URL is narrowed to the parameter set's base DN.
            strFilteredUrl = scopeUrlToBaseDn(addFilterAttributesToUrl(_strMemberUrl,
                                                      strFullSearchFilter,
                                                      new String[] {strAttrName},
                                                      true), _baseDn);
        } catch (MalformedURLException ignore) {
            // A URL that can't be rebuilt adds nothing.
            return iCount;
        }

        // Probe mode: the search fills a throwaway map using the full limit, and the method
        // returns 0 if every entry found has already been collected.
        if (_bExceededLimit) {
            // Use a temporary Map to do a search to determine if the
            // search limit is exceeded.
            final HashMap searchLimitUsers = new HashMap();

            // Do a fake search of all the dynamic children so we can determine if
            // the number of children exceed the iLimit value when combined with
            // children found in the actual search.
            searchEntriesForUrl(_pool, _con, searchLimitUsers, strFilteredUrl,
                                _iLimit, _bGroups, strAttrName);

            // Any child not found yet exceeds the limit
            for (Iterator iterUsers = searchLimitUsers.keySet().iterator();
                    iterUsers.hasNext();) {
                Object o = iterUsers.next();
                // Users are checked against the caller's map, groups against the ID map, since
                // those are where each kind has been collected so far.
                if ((!_bGroups) ? (!_childMap.containsKey(o)) :
                        (!_tmpMap.containsKey(o))) {
                    final AuthDomain ad = AuthorizationDomain.instance();
                    final AuthenticationContext actx =
                            ad.getDefaultAuthenticationContext();
                    // The exception carries the default context's locale, the message key and the
                    // full limit.
                    throw new SearchLimitException(actx.
                                                   getLocale(),
                                                   "POF-12100",
                                                   _iLimit, null);
                }
            }
        } else {
            // Now do a real search up to the limit.
            if (_bGroups) {

                // Use the temporary Map because we need to trim duplicate Groups
                // before adding them to the Map of all Groups
                iCount += searchEntriesForUrl(_pool, _con, _tmpMap,
                                              strFilteredUrl, _remaining,
                                              _bGroups, strAttrName);
            } else {

                // Users go straight into the caller's map with the remaining count as the limit.
                iCount += searchEntriesForUrl(_pool, _con, _childMap,
                                              strFilteredUrl, _remaining,
                                              _bGroups, strAttrName);
            }
        }
        
        return iCount;
    }

    // Narrows a subtree url to the given base DN when that DN lies below the url's own base DN
    private static String scopeUrlToBaseDn(final String _strUrl, final String _baseDn)
            throws MalformedURLException {
        final LDAPUrl u = new LDAPUrl(_strUrl);
        final String strUrlID = normalizeID(u.getDN());
        final String strBaseID = normalizeID(_baseDn);
        if ((strUrlID == null) || (strBaseID == null)
                || (u.getScope() != LDAPConnection.SCOPE_SUB)
                || (strBaseID.length() <= strUrlID.length())) {
            // Because callers have already checked that one DN is scoped by the other, the
            // normalized base being longer means it lies below the URL's base; otherwise the URL
            // already searches the narrower subtree.
            return _strUrl;
        }
        // For base o=example and _baseDn ou=people,o=example, only the DN changes; host, port,
        // attributes, scope and filter are copied.
        return new LDAPUrl(u.getHost(), u.getPort(), _baseDn, u.getAttributeArray(),
                           u.getScope(), u.getFilter()).getUrl();
    }

    // Adds the group IDs or user names found by the search of the url
    // to the map and returns the number added
    protected int searchEntriesForUrl(final ConnectionPool _pool,
            final Connection _con,
            final Map _childMap,
            final String _strMemberUrl,
            final int _iLimit, 
            final boolean _bGroups,
            final String _strAttrName)
            throws SearchLimitException, LDAPException, ServerNotAvailableException, AllocationException {

        if (mLdapCorpRepo.getLogger().isRoleActive("debugRole")) {
            mLdapCorpRepo.getLogger().debug("debugRole",
                                            mLdapCorpRepo.getLogCategory(),
                                            "ldap: " + _strMemberUrl, null);
        }

        int iCount = 0;
        LdapConnection.SearchIterator listings = null;
        String strBaseDN;

        try {
            // Check to see if the configuration has asked for searching to
            // be done via an LDAP URL search
            if (getUseLdapUrlForSearch(this, (LdapConnection) _con)) {
                LDAPUrl u = new LDAPUrl(_strMemberUrl);

                listings = ((LdapConnection)_con).search(mLdapCorpRepo.getLogger(),
                                                       u,
                                                       _iLimit,
                                                       _strAttrName);
            } else {
                LDAPUrl u = new LDAPUrl(_strMemberUrl);
                strBaseDN = u.getDN();

                // get the search attributes
                String[] astrAttrArray = u.getAttributeArray();

                // get the search scope
                int iScope = u.getScope();

                // get the filter
                String strFilter = u.getFilter();

                // create the search
                listings = ((LdapConnection)_con).search(mLdapCorpRepo.getLogger(),
                                                       strBaseDN,
                                                       strFilter,
                                                       astrAttrArray,
                                                       iScope,
                                                       _iLimit,
                                                       _strAttrName);
            }
        } catch (MalformedURLException ex) {
            mLdapCorpRepo.getLogger().debug(mLdapCorpRepo.getLogCategory(),
                                Logger.getExceptionStackTrace(ex),
                                null);
            return 0;
        }

        // iterate over the latest search
        while (listings.hasNext()) {
            try {
                LDAPEntry le = (LDAPEntry)listings.next();

                // skip null entries
                if (le == null) {
                    continue;
                }
                
                String strUserDN = le.getDN();
                if (_bGroups)
                {
                    // Group mode keys by the normalized DN, the same ID form getGroupByID is later
                    // called with; DNs that fail to normalize are skipped.
                    final String strID = normalizeID(strUserDN);
                    
                    if ((strID != null) && (!_childMap.containsKey(strID))) {
                        _childMap.put(strID, null);
                        iCount++;
                    }
                } else { // non-group; user.
                    final LDAPAttribute attr =
                            le.getAttribute(mLdapCorpRepo.getUserNameAttribute());
                    final Enumeration values = attr.getStringValues();
                    
                    // Only the first value of the user-name attribute is used, converted with
                    // getPOFName and toPofUserName to the same form static members use.
                    if (values.hasMoreElements()) {
                        final String strUserName = (String) values.nextElement();
                        String strPofUserName =  AbstractCorpUser.toPofUserName(
                                              mLdapCorpRepo.getPOFName(strUserDN, strUserName));
                        if (!_childMap.containsKey(strPofUserName)) {
                            _childMap.put(strPofUserName, null);
                            iCount++;
                        }
                    }
                }
            } catch (LdapConnection.  LdapSearchException ex) {
                final LDAPException lex = ex.getLDAPException();
                if (lex != null) {
                    // Referrals are not followed; their URLs are only listed in a debug message.
                    if (lex instanceof LDAPReferralException) {
                        // No support for following up referrals - ignore
                        final LDAPReferralException lrex = (LDAPReferralException) lex;
                        final LDAPUrl[] lduArray = lrex.getURLs();
                        final StringBuffer sbuf =
                                new StringBuffer("Warning, Referral received and ignored - Referral URLS:");

                        for (int i = 0; i < lduArray.length; i++) {
                            sbuf.append("  ").append(lduArray[i].getUrl());
                        }
                        mLdapCorpRepo.getLogger().debug("debugRole",
                                                        mLdapCorpRepo.getLogCategory(),
                                                        sbuf.toString(), null);
                    } else if (lex.getLDAPResultCode() == lex.SIZE_LIMIT_EXCEEDED) {
                        final AuthDomain ad = AuthorizationDomain.instance();
                        final AuthenticationContext actx =
                                ad.getDefaultAuthenticationContext();
                        throw new SearchLimitException(actx.getLocale(),
                                "POF-12100", _iLimit, lex);
                    } else {
                        // Other LDAPException types are handed to
                        // processLDAPException
                        try {
                            ((LdapConnection) _con).processLDAPException(lex,
                                                                       Logger.getLogger(),
                                                                       Logger.getExceptionStackTrace(
                                                                               lex));
                        } catch (ServerNotAvailableException ex1) {
                            // Mark the server as down if required
                            _pool.markServerDownIfRequired(lex, _con);

                            throw ex1;
                        }
                    } // end of if search size limit exceeded
                } // end of if lex was not null
            }
        }
        return iCount;
    }

    /**
     * Set once the search mode has been decided; shared by every group and never reset.
     */
    protected static boolean sUseLdapUrlForSearchComputed = false;
    /**
     * Key looked up in the entity store properties to choose between the URL search and the flat
     * query.
     */
    protected static final String PROPERTY_USE_LDAP_URL_FOR_SEARCH =
            "UseLdapUrlForSearch";
    /**
     * The cached choice: true for the search driven by the whole URL, false for the flat query.
     */
    protected static boolean sUseldapUrlForSearch = false;

    /**
     * Decides once which search style all dynamic searches use, from the connection factory of the
     * first connection passed in; later calls return the cached answer whatever connection they
     * pass.
     */
    protected static boolean getUseLdapUrlForSearch(LdapGroup startInfo,
            LdapConnection lc) {
        if (!sUseLdapUrlForSearchComputed) {
            final String strSecPrincipal =
                    ((LdapConnectionFactory) lc.getConnectionFactory()).
                    getSecurityPrincipal();

            // A null or empty security principal always selects the URL search, and the entity
            // store property is not read.
            if ((strSecPrincipal == null) || (strSecPrincipal.equals(""))) {
                // Without a security principal the ldap url search is always used
                sUseldapUrlForSearch = true;
            } else {
                // Otherwise the flat query is used unless the entity store
                // properties ask for the ldap url search
                sUseldapUrlForSearch = false;

                // With a principal, the flat query is the default unless the property says
                // otherwise; an IOException while reading the properties keeps the default.
                try {
                    String strUseLdapUrlForSearch =
                            EntityStoreManager.getEntityStoreProperties(AuthorizationDomain.getDefaultRelativeEntityStorePath())
                                    .getProperty(PROPERTY_USE_LDAP_URL_FOR_SEARCH);

                    Logger.getLogger().debug("debugRole",
                                             LOG_CATEGORY,
                                             PROPERTY_USE_LDAP_URL_FOR_SEARCH +
                                             " retrieved from " +
                                             AuthorizationDomain.getDefaultRelativeEntityStorePath() +
                            ": " + strUseLdapUrlForSearch, null);

                    if ((strUseLdapUrlForSearch != null) &&
                            (!strUseLdapUrlForSearch.equals(""))) {
                        // Boolean.valueOf gives true only for true in any letter case; any other
                        // non-empty value, such as yes, selects the flat query.
                        sUseldapUrlForSearch =
                                Boolean.valueOf(strUseLdapUrlForSearch).
                                booleanValue();
                    }
                } catch (IOException ioe) {
                    // Do nothing - ignore
                }
            }
            // Logged once, when the choice is first made.
            Logger.getLogger().debug("infoRole", LOG_CATEGORY,
                                     "For Dynamic Groups: Using " +
                    (sUseldapUrlForSearch ? "original Ldap Url" :
                     "converted flat query"), null);
            sUseLdapUrlForSearchComputed = true;
        }
        return sUseldapUrlForSearch;
    }

    /**
     * Uses the repository's connection factory.
     */
    protected ConnectionFactory getConnectionFactory() {
        return mLdapCorpRepo.getConnectionFactory();
    }

    /*
    *  useful utilities for use with url manipulations
    */
    public static String addFilterAttributesToUrl(final String _strUrl,
            final String _strFilter,
            final String[] _astrAttrs,
            final boolean _bMergeAttr)
            throws MalformedURLException {
        // if neither filter nor attributes are given then just return the url as such
        if (isEmpty(_strFilter) &&
                ((_astrAttrs == null) || (_astrAttrs.length == 0))) {
            // With nothing to add, the same string comes back without being parsed.
            return _strUrl;
        }
        LDAPUrl ldapUrl = new LDAPUrl(_strUrl);
        String strHost = ldapUrl.getHost();
        int iPort = ldapUrl.getPort();
        String strDN = ldapUrl.getDN();
        String[] astrAttrArray = ldapUrl.getAttributeArray();
        int iScope = ldapUrl.getScope();
        String strFilter = ldapUrl.getFilter();

        String[] astrAndFilteredAttrs = null;

        // When the URL has no attribute list and _bMergeAttr is false, the given attributes are
        // dropped and the rebuilt URL requests none.
        if ((astrAttrArray != null) || (_bMergeAttr)) {
            astrAndFilteredAttrs = combineArrays(astrAttrArray, _astrAttrs);
        }

        // now create the new filter
        String strUpdatedFilter = combineFilters(strFilter,
                                                 _strFilter, "&");

        // Host, port, DN and scope are carried over unchanged; a host-less URL stays host-less
        // here.
        return new LDAPUrl(strHost, iPort, strDN, astrAndFilteredAttrs,
                           iScope, strUpdatedFilter).getUrl();
    }

    // Combines the two input filters with the given operator
    public static String combineFilters(final String _sfA,
            final String _sfB,
            final String _strOp) {
        if (isEmpty(_sfA)) {
            return normalizeFilter(_sfB);
        }

        if (isEmpty(_sfB)) {
            return normalizeFilter(_sfA);
        }

        StringBuffer sBuf = new StringBuffer("(");

        sBuf.append(_strOp);
        sBuf.append(normalizeFilter(_sfA));
        sBuf.append(normalizeFilter(_sfB));
        sBuf.append(')');

        return sBuf.toString();
    }

    // Forces parentheses to start and end filters
    public static String normalizeFilter(final String _filter) {
        // check for empty strings
        if (isEmpty(_filter)) {
            return _filter;
        }

        // check for presence of starting and ending '(' and ')' respectively.
        String strNormalizedSF = _filter;

        if (_filter.charAt(0) != '(') {
            strNormalizedSF = new StringBuffer("(").append(_filter).toString();
        }

        if (_filter.charAt(_filter.length() - 1) != ')') {
            strNormalizedSF =
                    new StringBuffer(strNormalizedSF).append(')').toString();
        }

        return strNormalizedSF;
    }

    // utility that combines two Array of Strings.. 
    // if either is null then it returns just the other undisturbed
    public static String[] combineArrays(final String[] _arrayA,
            final String[] _arrayB) {
        // if either of them is null then we dont have much to say (handle the case of empty arrays as well)
        if ((_arrayA == null) || (_arrayA.length == 0)) {
            return _arrayB;
        }
        if ((_arrayB == null) || (_arrayB.length == 0)) {
            return _arrayA;
        }

        // Sized to hold both inputs exactly; k is the next free slot, shared by both copy loops.
        final String[] arrayCombined = new String[_arrayA.length +
                                                  _arrayB.length];
        int k = 0;

        // note that duplicates are possible
        for (int i = 0; i < _arrayA.length; i++) {
            arrayCombined[k++] = _arrayA[i];
        }
        for (int i = 0; i < _arrayB.length; i++) {
            arrayCombined[k++] = _arrayB[i];
        }
        return arrayCombined;
    }

    // Determines if a String is physically empty or a null reference
    public static boolean isEmpty(final String _instr) {
        return ((_instr == null) || _instr.equals(""));
    }

    /**
     * Prints the results of normalizeFilter, combineFilters, combineArrays and
     * addFilterAttributesToUrl for fixed inputs, including the null and empty cases, so their
     * behavior can be checked by eye.
     */
    private static void runFilterDemo(final String[] _args) throws Exception {

        // 1 test computation of filters and normalization
        System.out.println("Normalized filter: [" + "objectclass=person" +
                "]: [" + normalizeFilter("objectclass=person") + "]");
        System.out.println("Normalized filter: [" + "(objectclass=person" +
                "]: [" + normalizeFilter("(objectclass=person") + "]");
        System.out.println("Normalized filter: [" + "objectclass=person)" +
                "]: [" + normalizeFilter("objectclass=person)") + "]");
        System.out.println("Normalized filter: [" + "(objectclass=person)" +
                "]: [" + normalizeFilter("(objectclass=person)") + "]");
        System.out.println("Normalized filter: [" + "" + "]: [" +
                normalizeFilter("") + "]");
        System.out.println("Normalized filter: [" + null + "]: [" +
                normalizeFilter(null) + "]");

        System.out.println("Combine Filters: [" + "telNumber=408*" +
                "] and [" + "objectclass=person" + "]: [" +
                combineFilters("telNumber=408*", "objectclass=person", "&") +
                "]");
        System.out.println("Combine Filters: [" + "(telNumber=408*)" +
                "] and [" + "(objectclass=person)" + "]: [" +
                combineFilters("(telNumber=408*)", "(objectclass=person)",
                               "&") + "]");
        System.out.println("Combine Filters: [" + "telNumber=408*" +
                "] and [" + "" + "]: [" +
                combineFilters("telNumber=408*", "", "&") + "]");
        System.out.println("Combine Filters: [" + "telNumber=408*" +
                "] and [" + null + "]: [" +
                combineFilters("telNumber=408*", null, "&") + "]");
        System.out.println("Combine Filters: [" + "" + "] and [" +
                "objectclass=person" + "]: [" +
                combineFilters("", "objectclass=person", "&") + "]");
        System.out.println("Combine Filters: [" + null + "] and [" +
                "objectclass=person" + "]: [" +
                combineFilters(null, "objectclass=person", "&") + "]");

        // 2. test merging of attributes
        System.out.println("Combine Arrays [" +
                Arrays.asList(new String[] { "a", "b" }) + "] and [" +
                Arrays.asList(new String[] { "c", "d" }) + "]: [" +
                Arrays.asList(combineArrays(new String[] { "a", "b" },
                                            new String[] { "c", "d" })) + "]");
        System.out.println("Combine Arrays [" +
                Arrays.asList(new String[] {  }) + "] and [" +
                Arrays.asList(new String[] { "c", "d" }) + "]: [" +
                Arrays.asList(combineArrays(new String[] {  }, 
                                            new String[] { "c", "d" })) + "]");
        System.out.println("Combine Arrays [" +
                Arrays.asList(new String[] { "a", "b" }) + "] and [" +
                Arrays.asList(new String[] {  }) + "]: [" +
                Arrays.asList(combineArrays(new String [] { "a", "b" },
                                            new String[] {  })) + "]");
        System.out.println("Combine Arrays [" +
                null + "] and [" +
                Arrays.asList(new String[] { "c", "d" }) + "]: [" +
                Arrays.asList(combineArrays(null, new String[] { "c", "d" })) +
                "]");
        System.out.println("Combine Arrays [" +
                Arrays.asList(new String[] { "a", "b" }) + "] and [" +
                null + "]: [" +
                Arrays.asList(combineArrays(new String[] { "a", "b" }, null)) +
                "]");
        // 3. the full filter addition
        System.out.println("addFilterAttributesToUrl: [" +
                "ldap://ldaphost.example:389/dc=example,dc=org??sub?telNumber=408*" + "] [" +
                "objectclass=person" + "] [" + null + "]: [" +
                addFilterAttributesToUrl("ldap://ldaphost.example:389/dc=example,dc=org??sub?telNumber=408*",
                                         "objectclass=person", null, true) +
                "]");
        System.out.println("addFilterAttributesToUrl: [" +
                "ldap://ldaphost.example:389/dc=example,dc=org??sub?telNumber=408*" + "] [" +
                "objectclass=person" + "] [" +
                Arrays.asList(new String[] { "uid" }) + "]: [" +
                addFilterAttributesToUrl("ldap://ldaphost.example:389/dc=example,dc=org??sub?telNumber=408*",
                                         "objectclass=person",
                                         new String[] { "uid" }, true) + "]");
        System.out.println("addFilterAttributesToUrl: [" +
                "ldap://ldaphost.example:389/dc=example,dc=org?cn?sub?telNumber=408*" +
                "] [" + "objectclass=person" + "] [" +
                Arrays.asList(new String[] { "uid" }) + "]: [" +
                addFilterAttributesToUrl("ldap://ldaphost.example:389/dc=example,dc=org?cn?sub?telNumber=408*",
                                         "objectclass=person",
                                         new String[] { "uid" }, true) + "]");
        System.out.println("addFilterAttributesToUrl: [" +
                "ldap://ldaphost.example:389/dc=example,dc=org??sub?" + "] [" +
                "objectclass=person" + "] [" + null + "]: [" +
                addFilterAttributesToUrl("ldap://ldaphost.example:389/dc=example,dc=org??sub?",
                                         "objectclass=person", null,
                                         true) + "]");
        // Neither filter nor attributes are given, so the URL is printed back exactly as passed.
        System.out.println("addFilterAttributesToUrl: [" +
                "ldap://ldaphost.example:389/dc=example,dc=org??sub?" + "] [" +
                null + "] [" + null + "]: [" +
                addFilterAttributesToUrl("ldap://ldaphost.example:389/dc=example,dc=org??sub?",
                                         null, null, true) + "]");
        System.out.println("addFilterAttributesToUrl: [" +
                "ldap://ldaphost.example/dc=example,dc=org??sub?" + "] [" + null +
                "] [" + null + "]: [" +
                addFilterAttributesToUrl("ldap://ldaphost.example/dc=example,dc=org??sub?",
                                         null, null, true) + "]");
        System.out.println("addFilterAttributesToUrl: [" +
                "ldap:///dc=example,dc=org??sub?" + "] [" + null + "] [" +
                null + "]: [" +
                addFilterAttributesToUrl("ldap:///dc=example,dc=org??sub?",
                                         null, null, true) + "]");
        System.out.println("addFilterAttributesToUrl: [" +
                "ldap://ldaphost.example/dc=example,dc=org??sub?" + "] [" +
                "objectclass=person" + "] [" + null + "]: [" +
                addFilterAttributesToUrl("ldap://ldaphost.example/dc=example,dc=org??sub?",
                                         "objectclass=person", null,
                                         true) + "]");
        // The filter is added but no host is filled in, unlike addMemberUrl, which supplies the
        // repository's host and port.
        System.out.println("addFilterAttributesToUrl: [" +
                "ldap:///dc=example,dc=org??sub?" + "] [" +
                "objectclass=person" + "] [" + null + "]: [" +
                addFilterAttributesToUrl("ldap:///dc=example,dc=org??sub?",
                                         "objectclass=person", null,
                                         true) + "]");
    }

    /**
     * Looks up the group named SG2 in the configured authorization domain and prints its children,
     * its direct members, its inherited members and the membership answers for a few user names,
     * some differing only in case.
     */
    private static void runGroupMembershipDemo(final String[] _args)
            throws Exception {
        LdapGroup g = (LdapGroup) AuthorizationDomain.instance().getCorpGroupCollection()
                .getGroupByName("SG2");

        // test the group membership
        System.out.println("All Child Groups (" + g.getName() + "): " +
                g.getAllChildren());

        final HashMap childList = new HashMap();

        // A null pattern and limit 0, which findMembers treats as no limit, list the group's own
        // static and dynamic members.
        g.findMembers(childList, null, 0);
        System.out.println("Immediate Members of (" + g.getName() + "): " +
                childList.keySet());

        final HashMap childListWithChildren = new HashMap();

        // getMembers is inherited; its result is printed next to findMembers so the two lists can
        // be compared.
        g.getMembers(childListWithChildren);
        System.out.println("All Members of (" + g.getName() + "): " +
                childListWithChildren.keySet());

        {
            // check immediates
            AuthenticationContext acx = new UserContext("user0");
            // findIsMember checks this group alone, static then dynamic.
            System.out.println(acx.getUserName() +
                    (g.findIsMember(acx) ? " IS" : " IS NOT") +
                    " an immediate member of (" + g.getName() + ")");
        }

        {
            // The same name in different case, to show whether the user lookup and compare ignore
            // case.
            AuthenticationContext acx = new UserContext("User0");
            System.out.println(acx.getUserName() +
                    (g.findIsMember(acx) ? " IS" : " IS NOT") +
                    " an immediate member of (" + g.getName() + ")");
        }

        {
            AuthenticationContext acx = new UserContext("User1");
            System.out.println(acx.getUserName() +
                    (g.findIsMember(acx) ? " IS" : " IS NOT") +
                    " an immediate member of (" + g.getName() + ")");
        }

        {
            {
                AuthenticationContext acx = new UserContext("user2");

                System.out.println(acx.getUserName() +
                        (g.findIsMember(acx) ? " IS" : " IS NOT") +
                        " an immediate member of (" + g.getName() + ")");
            }
        }

        {
            AuthenticationContext acx = new UserContext("user0");
            // The inherited isMember is printed for comparison with the direct answers above.
            System.out.println(acx.getUserName() +
                    (g.isMember(acx) ? " IS" : " IS NOT") + " a member of (" +
                    g.getName() + ")");
        }
        {
            AuthenticationContext acx = new UserContext("User1");
            System.out.println(acx.getUserName() +
                    (g.isMember(acx) ? " IS" : " IS NOT") + " a member of (" +
                    g.getName() + ")");
        }
        {
            AuthenticationContext acx = new UserContext("User2");
            System.out.println(acx.getUserName() +
                    (g.isMember(acx) ? " IS" : " IS NOT") + " a member of (" +
                    g.getName() + ")");
        }
    }

    /**
     * Runs only the membership walk-through, which needs a configured authorization domain that
     * contains a group named SG2.
     */
    public static void main(final String[] _args) throws Exception {
        runGroupMembershipDemo(_args);
    }
}
