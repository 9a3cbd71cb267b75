/*
 * Declares a pluggable role membership check: configured from a property set, it answers whether a
 * subject belongs to the role and fills a map with members whose names match a pattern.
 */
package com.tibco.external.authplugin;

import com.tibco.external.PropertySet;
import com.tibco.external.usermgmt.AuthenticationSubject;

import java.util.Map;

/**
 * The runtime of a role membership plug-in: decides who is a member of a role.
 */
public interface RoleMembership
{
    /**
     * @param propertySet the configuration of the role membership
     */
    public void init(PropertySet propertySet);

    public void destroy();

    /**
     * Failures are reported as the unchecked RoleMembershipRuntimeException.
     */
    public boolean isMember(AuthenticationSubject subject) throws RoleMembershipRuntimeException;

    /**
     * Puts the members whose names match pattern into results.
     * @param limit the most members to find; 0 for no limit, or
     *        {@link com.tibco.external.usermgmt.UserManager#USE_DOMAIN_USERS_SEARCH_LIMIT}
     * @return the number of members found
     * @throws RoleMembershipSearchLimitException when more members than the limit match
     */
    public int searchMembers(Map results, String pattern, int limit)
        throws RoleMembershipRuntimeException, RoleMembershipSearchLimitException;
}
