/*
 * Decides role membership and lists role members by combining an explicit user list, handled by
 * the superclass, with corporate groups read from UsersGroupsRoleMembershipConfig. Both isMember
 * and searchMembers look at the user list first and only then turn to the groups. The groups are
 * combined by either an any-group rule or an all-groups rule, chosen by
 * getRequireMembershipInAllGroups. Groups come from config.getGroups(null), which resolves the
 * stored IDs through the domain's corporate group collection and drops any ID it cannot resolve.
 * Every public method calls checkInitialized first, so init must have run with a matching config.
 */
package com.tibco.pof.authorization.plugin;

import com.tibco.external.authplugin.RoleMembershipRuntimeException;
import com.tibco.external.authplugin.RoleMembershipSearchLimitException;
import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.external.usermgmt.UserManager;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CorpGroupCollection;
import com.tibco.pof.authorization.Group;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.authorization.impl.AuthenticationContextSubject;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.AllocationException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UsersGroupsRoleMembership extends UsersRoleMembership {

    /* (non-Javadoc)
     * @see com.tibco.external.authplugin.AbstractRuntime#init(java.lang.Object)
     */
    @Override
    public void init(RoleMembershipConfig config) {
        
        // The superclass stores the config and checks only for UsersRoleMembershipConfig. The
        // stricter subtype check below is needed because the other methods cast the stored
        // properties to UsersGroupsRoleMembershipConfig.
        super.init(config);
        
        if ( !(getMembershipProperties() instanceof UsersGroupsRoleMembershipConfig) ) {
            throw new IllegalArgumentException(
                    "Incorrect Role Membership config being initialized for this Role Membership Runtime ("+
                    getClass().getName()+")");
        }
    }

    /* (non-Javadoc)
     * @see com.tibco.external.authplugin.AbstractRuntime#isMember(com.tibco.external.usermgmt.AuthenticationSubject)
     */
    public boolean isMember(AuthenticationSubject subject)
    throws RoleMembershipRuntimeException {
        
        checkInitialized();

        // A user named directly in the role is a member without any group being queried.
        if ( super.isMember(subject) ) {
            return true;
        } else {
            UsersGroupsRoleMembershipConfig config = (UsersGroupsRoleMembershipConfig)getMembershipProperties();
            // True means the subject must belong to every configured group; false means one group
            // is enough.
            boolean and = config.getRequireMembershipInAllGroups();
            AuthenticationContext authCtx = null;
            // Group.isMember needs an AuthenticationContext. An existing one is reused when the
            // subject carries it; otherwise a UserContext is built from the user name alone.
            if ( subject instanceof AuthenticationContextSubject ) {
                AuthenticationContextSubject authCtxSubject = (AuthenticationContextSubject)subject;
                authCtx = authCtxSubject.getAuthenticationContext();
            } else {
                authCtx = new UserContext(subject.getUsername());
            }
            
            CorpGroupCollection groups =
                    AuthorizationDomain.instance().getCorpGroupCollection();
            // Without a corporate group collection no group can be tested, so only the explicit
            // user list could have granted membership.
            if ( groups == null ) {
                return false;
            } else {
                // hasGroups stays false when no configured group resolves, so an empty group list
                // can never satisfy the all-groups rule.
                boolean hasGroups = false;
                boolean isMember = true;
                Iterator ids = config.getGroups(null).iterator();
                while ( ids.hasNext() ) {
                    hasGroups = true;
                    Group group;
                    try {
                        group = (Group)ids.next();
                        // In any-group mode the first matching group returns true. In all-groups
                        // mode the loop goes on to test the remaining groups.
                        if ( group.isMember(authCtx) ) {
                            if ( !and ) {
                                return true;
                            }
                        } else {
                            isMember = false;
                            if ( !and ) {
                                continue;
                            } else {
                                return false;
                            }
                        }
                    } catch (AllocationException e) {
                        // A group that cannot be queried counts as not matched. It is skipped in
                        // any-group mode and decides the result as false in all-groups mode.
                        Logger.getLogger().debug("errorRole", "RoleMembership", Logger.getExceptionStackTrace(e), null);
                        if ( !and ) {
                            continue;
                        } else {
                            return false;
                        }
                    }
                }
                // This is reached in all-groups mode only when every resolved group matched, for
                // example when groups A and B both contain the user. With zero resolved groups the
                // result stays false.
                if ( and && hasGroups && isMember ) {
                    return true;
                }
            }
            return false;
        }
    }

    /* (non-Javadoc)
     * @see com.tibco.external.authplugin.RoleMembership#searchMembers(java.util.Map, java.lang.String, int)
     */
    public int searchMembers(Map members, String pattern, int limit)
    throws RoleMembershipRuntimeException, RoleMembershipSearchLimitException {
        
        checkInitialized();

        int totalFound = 0;
        UsersGroupsRoleMembershipConfig config = (UsersGroupsRoleMembershipConfig)getMembershipProperties();
        boolean and = config.getRequireMembershipInAllGroups();
        AuthDomain domain = AuthorizationDomain.instance();
        
        int finalLimit;
        
        // A limit of 0 means unlimited. The domain sentinel is replaced by the domain's configured
        // users search limit.
        if ( limit == 0 ) {
            finalLimit = 0;
        } else {
            if ( limit == UserManager.USE_DOMAIN_USERS_SEARCH_LIMIT ) {
                limit = domain.getDomainUsersSearchLimit();
            }
            finalLimit = limit;
        }

        int currentLimit = finalLimit;
        boolean limitExceeded = false;
        
        // The user list is searched first, with the full limit. The budget left for groups is
        // finalLimit minus what it added: for example, limit 10 with 4 users found leaves 6.
        int found = super.searchMembers(members, pattern, currentLimit);
        totalFound += found;
        if ( finalLimit != 0 ) {
            currentLimit = finalLimit - totalFound;
            if ( currentLimit <= 0 ) {
                limitExceeded = true;
            }
        }
        
        CorpGroupCollection groups =
                domain.getCorpGroupCollection();

        
        // In any-group mode, each group's matches go straight into members and share the shrinking
        // budget.
        if ( !and ) {
            if ( groups != null ) {
                Iterator ids = config.getGroups(null).iterator();
                while ( ids.hasNext() ) {
                    Group group;
                    try {
                        group = (Group)ids.next();
                        // Once the budget is used up, the group is searched into a scratch map
                        // only to learn whether it holds a member not yet collected. One such
                        // member means the result would exceed the limit. Example: limit 10 is
                        // reached after the first group, and a second group matching an unseen id
                        // throws with 10.
                        if ( limitExceeded ) {
                            HashMap tempMembers = new HashMap();
                            group.searchMembers(tempMembers, pattern, finalLimit);
                            Iterator tempIDs = tempMembers.keySet().iterator();
                            while ( tempIDs.hasNext() ) {
                                Object tempID = tempIDs.next();
                                if (!members.containsKey(tempID)) {
                                    throw new RoleMembershipSearchLimitException(finalLimit);
                                }
                            }
                        } else {
                            totalFound += group.searchMembers(members, pattern, currentLimit);
                        }
                    } catch (AllocationException e) {
                        // A failing group is logged at debug level and skipped; the other sources
                        // still contribute.
                        Logger.getLogger().debug("errorRole", "RoleMembership", Logger.getExceptionStackTrace(e), null);
                        continue;
                    }
                    if ( finalLimit != 0 ) {
                        currentLimit = finalLimit - totalFound;
                        if ( currentLimit <= 0 ) {
                            limitExceeded = true;
                        }
                    }
                }
            }
        } else {
            // In all-groups mode, userIDs holds the running intersection. It starts with the first
            // searchable group's matches and is narrowed by each later group.
            HashMap userIDs = null;
            if ( groups != null ) {
                Iterator ids = config.getGroups(null).iterator();
                while ( ids.hasNext() ) {
                    Group group;
                    try {
                        group = (Group)ids.next();
                        if ( userIDs == null ) {
                            userIDs = new HashMap();
                            // Groups are searched without a limit because the intersection is
                            // known only after all groups are read. The limit is applied when
                            // merging below.
                            group.searchMembers(userIDs, pattern, 0);
                        } else {
                            HashMap tempMembers = new HashMap();
                            group.searchMembers(tempMembers, pattern, 0);
                            // Keeps only ids that are also in this group's matches: for example,
                            // {a,b,c} narrowed by {b,c,d} becomes {b,c}.
                            Iterator tempIDs = userIDs.keySet().iterator();
                            while ( tempIDs.hasNext() ) {
                                String tempID = (String)tempIDs.next();
                                if (!tempMembers.containsKey(tempID)) {
                                    tempIDs.remove();
                                    userIDs.remove(tempID);
                                }
                            }
                        }
                    } catch (AllocationException e) {
                        // A group that cannot be queried is skipped, so it does not narrow the
                        // intersection.
                        Logger.getLogger().debug("errorRole", "RoleMembership", Logger.getExceptionStackTrace(e), null);
                        continue;
                    }
                }
            }
            if ( userIDs != null ) {
                UserManager mgr = null;
                Iterator tempIDs = userIDs.keySet().iterator();
                while ( tempIDs.hasNext() ) {
                    String id = (String)tempIDs.next();
                    // Ids already collected, for instance from the user list, are not counted
                    // again.
                    if ( members.containsKey(id) ) {
                        continue;
                    } else {
                        if ( finalLimit != 0 ) {
                            --currentLimit;
                            // Each new id uses one unit of budget. With limit 5 and 3 users
                            // already found, the third new id drives currentLimit to -1 and
                            // throws.
                            if ( limitExceeded || currentLimit < 0 ) {
                                throw new RoleMembershipSearchLimitException(finalLimit);
                            }
                        }
                        members.put(id, userIDs.get(id));
                        ++totalFound;
                    }
                }
            }
        }
        
        return totalFound;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.authorization.plugin.UsersRoleMembership#isEmpty()
     */
    public boolean isEmpty() {
        // The role is empty only when there are no valid user names and no configured group
        // resolves.
        checkInitialized();
        UsersGroupsRoleMembershipConfig config = (UsersGroupsRoleMembershipConfig)getMembershipProperties();
        if (!super.isEmpty())
            return false;
        if (config.getGroups(null).iterator().hasNext())
            return false;
        return true;
    }
}
