package com.tibco.pof.authorization;

import com.tibco.external.authplugin.RoleMembership;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.entity.build.MutableEntity;

/**
 * Substitutes the role concept if not a domain administrator is logged in.
 *
 *
 */
public interface SuperRole extends MutableEntity, IsAuthorized, Lockable {
        /**
         * Returns the plug-in describing the members of this entity.
         * @return The role membership plug-in
         */
    RolePlugIn getMembersPlugIn();

    /**
     * Returns the role membership config for super roles.
     * @return The role membership config
     */
    RoleMembershipConfig getMembershipConfig();

    /**
     * Returns the role's membership runtime.
     * @return The membership runtime
     */
    RoleMembership getMembershipRuntime();

    /**
     * Sets the plug-in for describing users or roles that are members of this role.
     * After setting the role members plug in, commit() must be called.
     * @param pluginClass The plug-in class
     * @return The new role plug-in
     */
    RolePlugIn setMembersPlugIn(Class pluginClass);

    /**
     * Sets the role membership config for super roles.
     * @param configClass The role membership config plug-in class
     * @return The new role membership config
     */
    RoleMembershipConfig setMembershipConfig(Class configClass);

    /**
     * Sets the role membership config for super roles.
     * @param descriptor The role membership descriptor
     * @return The role membership config
     * @throws ClassNotFoundException Class not found
     */
    RoleMembershipConfig setMembershipConfig(RoleMembershipDescriptor descriptor) throws ClassNotFoundException;

}
