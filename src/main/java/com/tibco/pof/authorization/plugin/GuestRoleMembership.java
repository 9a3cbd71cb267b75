/*
 * Runtime for the guest role. After init accepts a GuestRoleMembershipConfig, a subject is a
 * member exactly when it is not authenticated. Guests cannot be enumerated, so searchMembers adds
 * nothing and returns 0, and the role is never reported empty.
 */
package com.tibco.pof.authorization.plugin;

import com.tibco.external.authplugin.RoleMembershipRuntimeException;
import com.tibco.external.authplugin.RoleMembershipSearchLimitException;
import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.impl.AbstractRoleMembership;

import java.util.Map;

public class GuestRoleMembership extends AbstractRoleMembership {

    public void init(RoleMembershipConfig rolemembcon) {
        super.init(rolemembcon);
        if (!(getMembershipProperties() instanceof GuestRoleMembershipConfig)) {
            throw new IllegalArgumentException("Incorrect Role Membership config being initialized for this Role Membership PlugIn (" + getClass().getName() + ")");
        }
    }

    /**
     * No repository lookup is made; the answer depends only on isAuthenticated().
     */
    public boolean isMember(AuthenticationSubject authsubject) throws RoleMembershipRuntimeException {
        checkInitialized();
        if (authsubject.isAuthenticated())
            return false; // Signed on subjects are not part of "guest".
        else
            return true;
    }

    public int searchMembers(Map results, String query, int limit) throws RoleMembershipRuntimeException, RoleMembershipSearchLimitException {
        checkInitialized();
        return 0;
    }

    public boolean isEmpty() {
        checkInitialized();
        return false;
    }
}
