/*
 * Runtime for a role that admits every authenticated subject. After init accepts a
 * RootRoleMembershipConfig, isMember depends only on isAuthenticated(), and searchMembers lists
 * user names from the authorization domain. The role is never reported empty.
 */
package com.tibco.pof.authorization.plugin;

import com.tibco.external.authplugin.RoleMembershipRuntimeException;
import com.tibco.external.authplugin.RoleMembershipSearchLimitException;
import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.impl.AbstractRoleMembership;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.AllocationException;

import java.util.Iterator;
import java.util.Map;

public class RootRoleMembership extends AbstractRoleMembership {

    public void init(RoleMembershipConfig rolemembcon) {
        super.init(rolemembcon);
        if (!(getMembershipProperties() instanceof RootRoleMembershipConfig)) {
            throw new IllegalArgumentException("Incorrect Role Membership config being initialized for this Role Membership Runtime (" + getClass().getName() + ")");
        }
    }

    public boolean isMember(AuthenticationSubject authsubject) throws RoleMembershipRuntimeException {
        checkInitialized();
        
        if (authsubject.isAuthenticated())
            return true;
        else 
            return false;
    }

    /**
     * Adds each name from the domain's user search that is not already a key in results, with a
     * null value, and returns how many new keys it added. For example, if results already holds
     * alice and the search yields alice and bob, only bob is added and 1 is returned. A
     * search-limit error is rethrown to the caller. Store and allocation errors are logged, and
     * the count reached before the failure is returned.
     */
    public int searchMembers(Map results, String query, int limit) throws RoleMembershipRuntimeException, RoleMembershipSearchLimitException {
        checkInitialized();

        int count = 0;
        try {
            Iterator it = AuthorizationDomain.instance().searchUserNames(query, limit);
            
            while (it.hasNext()) {
                String username = (String) it.next();
                    // Align to removing duplicates
                    if (!results.containsKey(username)) {
                        results.put(username, null);
                        count++;
                    }
            }
        }
        catch (SearchLimitException e) { // Rethrowing exception
            throw e;    
        }
        catch (EntityStoreException ee) {
            // Treat the repository as unreachable
            Logger.getLogger().debug("errorRole", "RoleMembership", Logger.getExceptionStackTrace(ee), null);
        }
        catch (AllocationException ae) {
            // Treat the repository as unreachable
            Logger.getLogger().debug("errorRole", "RoleMembership", Logger.getExceptionStackTrace(ae), null);
        }
        return count;
    }

    /**
     * Always false, since any authenticated user qualifies.
     */
    public boolean isEmpty() {
        checkInitialized();
        
        return false;
    }
}
