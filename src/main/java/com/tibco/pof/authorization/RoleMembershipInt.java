package com.tibco.pof.authorization;

import com.tibco.external.authplugin.RoleMembership;

/**
 * Internal
 *
 *
 */
public interface RoleMembershipInt extends RoleMembership {
    /**
     * Returns true, if the role membership is not initialized
     *
     * @return True if the role membership is not initialized
     */
    boolean isEmpty();
}
