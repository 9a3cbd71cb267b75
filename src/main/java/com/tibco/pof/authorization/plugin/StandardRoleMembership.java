/*
 * Decides membership and searches members using two sources: direct users, handled by the
 * superclass, and users authorized in the roles listed by a StandardRoleMembershipConfig. init
 * must run before the other methods, which each call checkInitialized, and init rejects any other
 * config type. The config's require-all flag switches role evaluation between OR, where any one
 * role suffices, and AND, where every role must authorize the subject. searchMembers adds matches
 * to a map supplied by the caller and returns how many it added. It enforces one search limit
 * across both direct and role-derived results, throwing RoleMembershipSearchLimitException when
 * that limit would be passed.
 */
package com.tibco.pof.authorization.plugin;

import com.tibco.external.authplugin.RoleMembershipRuntimeException;
import com.tibco.external.authplugin.RoleMembershipSearchLimitException;
import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.external.usermgmt.UserManager;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.authorization.impl.AuthenticationContextSubject;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.AllocationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  RoleMembership PlugIn supporting both Users and Roles.
 */
public class StandardRoleMembership extends UsersRoleMembership
{
    /**
     *  Nothing is done.
     */
    public StandardRoleMembership()
    {}

    /**
     *  Verify the config is of proper type.
     */
    public void init(RoleMembershipConfig config)
    {
        // The superclass init must run first, because the type check below reads the properties it
        // stores.
        super.init(config);

        if (!(getMembershipProperties() instanceof StandardRoleMembershipConfig))
            throw new IllegalArgumentException("Incorrect Role Membership config being initialized for this Role Membership Runtime (" +
                                               this.getClass().getName() + ")");
    }

    /**
     *  Checks direct Users and then membership in the configured Roles.
     */
    public boolean isMember(AuthenticationSubject subject)
      throws RoleMembershipRuntimeException
    {
        checkInitialized();

        // Check for direct members.
        if (super.isMember(subject))
            return true;

        // Check for role members.
        AuthenticationContext ctx = null;
        // A context already carried by the subject is reused; otherwise a UserContext is built
        // from the username alone.
        if (subject instanceof AuthenticationContextSubject)
            ctx = ((AuthenticationContextSubject) subject).getAuthenticationContext();
        else
            ctx = new UserContext(subject.getUsername());

        StandardRoleMembershipConfig props =
          (StandardRoleMembershipConfig) getMembershipProperties();

        // In OR mode the first authorizing role returns true. In AND mode the first role that does
        // not authorize returns false.
        boolean useAnd = props.getRequireMembershipInAllRoles();
        boolean foundRole = false;
        boolean inAllRoles = true;
        // getRoles includes roles converted from synchronized groups as well as stored role
        // references.
        Iterator roleIter = props.getRoles(null).iterator();
        while (roleIter.hasNext())
        {
            Role role = (Role) roleIter.next();
            foundRole = true;
            try
            {
                // Check authorization in each Role with AND/OR logic.
                boolean isAuthz = role.isAuthorized(ctx);
                if (isAuthz)
                {
                    if (!useAnd)
                        return true;
                }
                else
                {
                    inAllRoles = false;
                    if (!useAnd)
                        continue;
                    else
                        return false;
                }
            }
            catch (AllocationException e)
            {
                // A role whose check throws AllocationException is logged at debug level. In AND
                // mode it counts as not authorizing and yields false; in OR mode it is simply
                // skipped.
                Logger.getLogger().debug(
                  "errorRole",
                  "RoleMembership",
                  Logger.getExceptionStackTrace(e), null);

                if (useAnd)
                    return false;
            }
        }
        // Reaching here in AND mode means no role refused, so the result is true only if at least
        // one role was checked. A config with no roles yields false. In OR mode, reaching here
        // means no role authorized, and the result is false.
        if (useAnd && foundRole && inAllRoles)
            return true;

        return false;
    }

    /**
     *  Searches direct Users and the authorized Users of the configured Roles for a match.
     *  Limited to the effective search limit.
     */
    public int searchMembers(Map membersMap, String match, int searchLimit)
      throws RoleMembershipRuntimeException, RoleMembershipSearchLimitException
    {
        checkInitialized();

        StandardRoleMembershipConfig props =
          (StandardRoleMembershipConfig) getMembershipProperties();

        boolean useAnd = props.getRequireMembershipInAllRoles();
        int numberOfUsers = 0;

        AuthDomain domain = AuthorizationDomain.instance();

        // Calculate effective search limit, applying domain default, if any.
        int effectiveSearchLimit;
        // A limit of 0 means unlimited, and the USE_DOMAIN_USERS_SEARCH_LIMIT value is replaced by
        // the domain default. Any other value is used as given, e.g. 50 stays 50.
        if (searchLimit != 0)
            if (searchLimit != UserManager.USE_DOMAIN_USERS_SEARCH_LIMIT)
                effectiveSearchLimit = searchLimit;
            else
                effectiveSearchLimit = domain.getDomainUsersSearchLimit();
        else
            effectiveSearchLimit = 0;

        // Search direct members.
        int remainingSearchLimit = effectiveSearchLimit;
        boolean searchLimitExceeded = false;
        // Direct members are searched first with the full limit, and their count is taken off what
        // remains for roles.
        numberOfUsers += super.searchMembers(membersMap, match, remainingSearchLimit);
        if (effectiveSearchLimit != 0)
        {
            // For example, a limit of 50 with 20 direct users leaves 30. With 50 direct users, 0
            // remains and the limit is marked as reached.
            remainingSearchLimit = effectiveSearchLimit - numberOfUsers;
            if (remainingSearchLimit <= 0)
                searchLimitExceeded = true;
        }

        // Search indirect (via roles) members.
        if (!useAnd)
        {
            Iterator iter = props.getRoles(null).iterator();
            while (iter.hasNext())
            {
                Role role = (Role) iter.next();

                try
                {
                    // Add members of Role that are authorized.
                    if (searchLimitExceeded)
                    {
                        // Any new member beyond the existing results exceeds the limit.
                        Map subMembersMap = new HashMap();
                        // The role is searched into a scratch map, so membersMap is unchanged.
                        // Users already in membersMap do not count against the limit.
                        role.searchAuthorizedUsers(subMembersMap, match, effectiveSearchLimit);

                        Iterator subIter = subMembersMap.keySet().iterator();
                        while (subIter.hasNext())
                        {
                            Object userName = subIter.next();
                            if (!membersMap.containsKey(userName))
                                throw new RoleMembershipSearchLimitException(effectiveSearchLimit);
                        }
                    }
                    else
                        numberOfUsers += role.searchAuthorizedUsers(membersMap,
                                                                    match,
                                                                    remainingSearchLimit);

                    // Check for search limit exceeded.  Remaining search limit is
                    // recalculated.
                    if (effectiveSearchLimit != 0)
                    {
                        // For example, a limit of 50 with 48 users found so far leaves 2. Once the
                        // total reaches 50, later roles take the scratch-map path above.
                        remainingSearchLimit = effectiveSearchLimit - numberOfUsers;
                        if (remainingSearchLimit <= 0)
                            searchLimitExceeded = true;
                    }
                }
                catch (AllocationException e)
                {
                    // If we get an AllocationException, only Users in other Roles and direct
                    // Users can be found.
                    Logger.getLogger().debug(
                      "errorRole",
                      "RoleMembership",
                      Logger.getExceptionStackTrace(e), null);
                }
            }
        }
        else
        {
            // Intersection of membership in all Roles.
            //
            HashMap subMembersMap = null;
            Iterator iter = props.getRoles(null).iterator();
            while (iter.hasNext())
            {
                Role role = (Role) iter.next();

                try
                {
                    // The first successfully searched role seeds the intersection, and each later
                    // role removes the users it lacks. Searches here pass limit 0, so the
                    // intersection is not cut short before filtering.
                    if (subMembersMap == null)
                    {
                        subMembersMap = new HashMap();
                        role.searchAuthorizedUsers(subMembersMap, match, 0);
                    }
                    else
                    {
                        HashMap roleMembersMap = new HashMap();
                        role.searchAuthorizedUsers(roleMembersMap, match, 0);

                        Iterator subIter = subMembersMap.keySet().iterator();
                        while (subIter.hasNext())
                        {
                            String userName = (String) subIter.next();
                            if (!roleMembersMap.containsKey(userName))
                            {
                                subIter.remove();
                                subMembersMap.remove(userName);
                            }
                        }
                    }
                }
                catch (AllocationException e)
                {
                    // Log and continue with the remaining Roles.
                    Logger.getLogger().debug(
                          "errorRole",
                          "RoleMembership",
                          Logger.getExceptionStackTrace(e), null);
                }
            }
            // The map stays null when there are no roles or every role search failed; then no
            // role-derived users are added. A failed role is skipped and does not narrow the
            // intersection.
            if (subMembersMap != null)
            {
                // Now that we have the intersection of the indirect members (via roles),
                // add all to the main Map after applying search limit.
                Iterator iter2 = subMembersMap.keySet().iterator();
                while (iter2.hasNext())
                {
                    String userName = (String) iter2.next();
                    // Skip duplicate entry, otherwise decrement remaining search limit.
                    if (!membersMap.containsKey(userName))
                    {
                        // Only users not already present count against the limit. For example, a
                        // limit of 50 with 48 direct users leaves 2; the third new user drops the
                        // remainder to -1 and throws. Users added before the throw stay in
                        // membersMap.
                        if (effectiveSearchLimit != 0)
                        {
                            remainingSearchLimit--;
                            if (searchLimitExceeded || remainingSearchLimit < 0)
                                throw new RoleMembershipSearchLimitException(effectiveSearchLimit);
                        }

                        membersMap.put(userName, subMembersMap.get(userName));
                        numberOfUsers++;
                    }
                }
            }
        }
        // The total is the direct-member count plus the counts reported by each role search or the
        // users added from the intersection.
        return numberOfUsers;
    }

    /**
     *  Check if any Users/Roles are defined.
     */
    public boolean isEmpty()
    {
        checkInitialized();

        StandardRoleMembershipConfig props =
          (StandardRoleMembershipConfig) getMembershipProperties();

        // Empty only when the superclass reports no direct members and the config lists no roles,
        // including roles converted from groups.
        if (!super.isEmpty())
            return false;

        Iterator iter = props.getRoles(null).iterator();
        if (iter.hasNext())
            return false;

        return true;
    }
}
