/*
 * Implements a role whose members are an explicit list of user names held in a
 * UsersRoleMembershipConfig. init binds the runtime to that config. After that, searchMembers
 * matches names against a pattern under a result limit, isEmpty reports whether any valid name
 * exists, and isMember tests a subject's user name against the list.
 */
package com.tibco.pof.authorization.plugin;

import com.tibco.external.authplugin.RoleMembershipRuntimeException;
import com.tibco.external.authplugin.RoleMembershipSearchLimitException;
import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.external.usermgmt.UserManager;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.impl.AbstractRoleMembership;
import com.tibco.pof.util.PatternMatcher;

import java.util.Iterator;
import java.util.Map;

class UsersRoleMembership
extends AbstractRoleMembership {

    /* (non-Javadoc)
     * @see com.tibco.external.authplugin.AbstractRuntime#init(java.lang.Object)
     */
    public void init(RoleMembershipConfig config) {
        
        super.init(config);
        
        // Later casts to UsersRoleMembershipConfig rely on this check, so a wrong config fails
        // here instead of at first use.
        if ( !(getMembershipProperties() instanceof UsersRoleMembershipConfig) ) {
            throw new IllegalArgumentException(
                    "Incorrect Role Membership config being initialized for this Role Membership Runtime ("+
                    getClass().getName()+")");
        }
    }

    /* (non-Javadoc)
     * @see com.tibco.external.authplugin.RoleMembership#searchMembers(java.util.Map, java.lang.String, int)
     */
    public int searchMembers(Map members, String pattern, int limit)
    throws RoleMembershipRuntimeException, RoleMembershipSearchLimitException {
        
        checkInitialized();
        
        int totalFound = 0;
        UsersRoleMembershipConfig config = (UsersRoleMembershipConfig)getMembershipProperties();
        AuthDomain domain = AuthorizationDomain.instance();
        
        int finalLimit;
        
        // A limit of 0 means no limit. The domain sentinel is swapped for the domain's users
        // search limit.
        if ( limit == 0 ) {
            finalLimit = 0;
        } else {
            if ( limit == UserManager.USE_DOMAIN_USERS_SEARCH_LIMIT ) {
                limit = domain.getDomainUsersSearchLimit();
            }
            finalLimit = limit;
        }

        int currentLimit = finalLimit;
        Iterator names = config.getValidUserNames().iterator();

        domain.isUsingCorporateRepositories();
        PatternMatcher matcher = new PatternMatcher(pattern);
        while ( names.hasNext() ) {
            String name = (String)names.next();
            if ( matcher.matches(name) ) {
                // Names already in members are skipped and cost no budget, so the same map can be
                // filled by several sources in turn.
                if (members.containsKey(name)) {
                    continue;
                } else {
                    if ( finalLimit != 0 ) {
                        --currentLimit;
                        // With limit 2 and three new matching names, the third drives currentLimit
                        // to -1 and the search throws instead of returning. Names added before
                        // that stay in members.
                        if ( currentLimit < 0 ) {
                            throw new RoleMembershipSearchLimitException(finalLimit);
                        }
                    }
                    // Keys are user names; this plugin stores no value for them.
                    members.put(name, null);
                    ++totalFound;
                }
            }
        }

        return totalFound;
    }

    /* (non-Javadoc)
     * @see com.tibco.external.authplugin.RoleMembership#isEmpty()
     */
    public boolean isEmpty() {
        checkInitialized();
        UsersRoleMembershipConfig config = (UsersRoleMembershipConfig)getMembershipProperties();
        return config.getValidUserNames().isEmpty();
    }

    /* (non-Javadoc)
     * @see com.tibco.external.authplugin.AbstractRuntime#isMember(com.tibco.external.usermgmt.AuthenticationSubject)
     */
    public boolean isMember(AuthenticationSubject subject)
    throws RoleMembershipRuntimeException {
        
        checkInitialized();
        
        String userName = subject.getUsername();
        // A subject without a user name is never a member.
        if ( userName == null ) {
            return false;
        } else {
            UsersRoleMembershipConfig config = (UsersRoleMembershipConfig)getMembershipProperties();
            // containsUser lower-cases the name first, so this test ignores case.
            return config.containsUser(userName);
        }
    }
}
