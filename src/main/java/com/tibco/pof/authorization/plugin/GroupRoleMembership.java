/*
 * Runtime side of group-based role membership. init binds it to a GroupRoleMembershipConfig, and
 * each query resolves that config's group again on every call. A subject is a member only if it
 * belongs to the resolved group and is not a valid local user of the authorization domain.
 * Repository allocation failures and group lookup errors are logged at debug level and turned into
 * a negative or empty answer instead of being propagated. init must run first, because every query
 * calls checkInitialized.
 */
package com.tibco.pof.authorization.plugin;

import com.tibco.external.authplugin.RoleMembershipRuntimeException;
import com.tibco.external.authplugin.RoleMembershipSearchLimitException;
import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.Group;
import com.tibco.pof.authorization.GroupAuthorizationException;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.authorization.impl.AbstractRoleMembership;
import com.tibco.pof.authorization.impl.AuthenticationContextSubject;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.AllocationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GroupRoleMembership extends AbstractRoleMembership {

    /**
     * Rejects any config that is not a GroupRoleMembershipConfig, because every query method casts
     * getMembershipProperties() to that type.
     */
    public void init(RoleMembershipConfig rolemembcon) {
        super.init(rolemembcon);
        if (!(getMembershipProperties() instanceof GroupRoleMembershipConfig)) {
            throw new IllegalArgumentException("Incorrect Role Membership config being initialized for this Role Membership Runtime (" + getClass().getName() + ")");
        }
    }

    public boolean isMember(AuthenticationSubject authsubject) throws RoleMembershipRuntimeException {
        checkInitialized();   
        GroupRoleMembershipConfig grconfig = (GroupRoleMembershipConfig) getMembershipProperties();
        AuthenticationContext authContext = null;
        // Subjects that carry their own AuthenticationContext use it directly; any other subject
        // is wrapped in a UserContext built from its username alone.
        if (authsubject instanceof AuthenticationContextSubject) {
            authContext = ((AuthenticationContextSubject)authsubject).getAuthenticationContext();
        }
        else {
            authContext = new UserContext(authsubject.getUsername());
        }
        try {
            Group group = grconfig.getGroup();
            // A config that names no group, or whose GUID and ID both fail to resolve, has no
            // members.
            if (group == null)
                return false;
            if (!group.isMember(authContext))
                return false;
            
            // Localuser is not authorized to any role that corporate group members are a part of
            if (AuthorizationDomain.instance().isValidLocalUser(authContext.getUserName()))
                return false;
        }
        catch (AllocationException ae) {
            // Ignore - treat repository as unreachable
            Logger.getLogger().debug("errorRole", "RoleMembership", Logger.getExceptionStackTrace(ae), null);
            return false;
        }
        catch (GroupAuthorizationException gae) {
            Logger.getLogger().debug("errorRole", "RoleMembership", Logger.getExceptionStackTrace(gae), null);
            return false;
        }
        // Reached only when the subject is in the group and is not a local user.
        return true;
    }

    /**
     * Puts group matches into results as keys with null values, skipping names that are valid
     * local users. The limit is passed to the group unchanged, so filtering can leave fewer than
     * limit entries. The return value is 0 on every path, so matches are reported only through
     * results.
     */
    public int searchMembers(Map results, String query, int limit) throws RoleMembershipRuntimeException, RoleMembershipSearchLimitException {
        checkInitialized();
        GroupRoleMembershipConfig grconfig = (GroupRoleMembershipConfig) getMembershipProperties();
        try {
            Group group = grconfig.getGroup();
            if (group == null)
                return 0;
            
            // search users from corporate group
            Map members = new HashMap();
            group.searchMembers(members, query, limit);
            
            // localuser is not authorized to any role that corporate group members are a part of
            Iterator iter = members.keySet().iterator();
            AuthDomain authdomain = AuthorizationDomain.instance();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                if (!authdomain.isValidLocalUser(key))
                    results.put(key, null);
            }
        }
        catch (AllocationException ae) {
            // Treat the repository as unreachable
            Logger.getLogger().debug("errorRole", "RoleMembership", Logger.getExceptionStackTrace(ae), null);
        }
        catch (GroupAuthorizationException gae) {
            // Ignore and simply drop through and return results found thus far
            Logger.getLogger().debug("warnRole", "RoleMembership", Logger.getExceptionStackTrace(gae), null);
        }
        return 0;
    }

    /**
     * Reports empty only when the group cannot be resolved or its lookup fails; it does not look
     * at the group's members.
     */
    public boolean isEmpty() {
        checkInitialized();
        GroupRoleMembershipConfig grconfig = (GroupRoleMembershipConfig) getMembershipProperties();
        try {
            Group group = grconfig.getGroup();
            if (group == null)
                return true;
        }
        catch (GroupAuthorizationException gae) {
            Logger.getLogger().debug("warnRole", "RoleMembership", Logger.getExceptionStackTrace(gae), null);
            return true;
        }
        return false;
    }
}
