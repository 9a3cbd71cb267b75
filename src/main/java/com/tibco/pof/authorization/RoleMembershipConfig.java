package com.tibco.pof.authorization;

import com.tibco.external.PropertySet;
import com.tibco.external.authplugin.RoleMembership;

/**
 * Wraps a config and a related runtime of a role membership plug-in. The overall purpose of the  RoleMembershipConfig
 * is to configure the role's RoleMembership runtime.
 *
 */
public interface RoleMembershipConfig extends PropertySet, RolePlugIn{
    /**
     * If present this may be used as corresponding role membership descriptor
     * @return a corresponding role membership descriptor
     */
    RoleMembershipDescriptor getMembershipDescriptor();

    /**
     * Sets the corresponding role membership descriptor by name.
     * @param descritpor The name of the corresponding descriptor
     * @return The corresponding descriptor
     */
    RoleMembershipDescriptor setMembershipDescriptor(String descritpor);

    /**
     * Sets the role membership descriptor.
     * @param descritpor The new role membership descriptor
     */
    void setMembershipDescriptor(RoleMembershipDescriptor descritpor);

    /**
     * Returns the role membership runtime used by this config. This runtime
     * should be used with role membership related functionality like role membership validation.
     * @return The role membership runtime
     */
    RoleMembership getRoleMembershipRuntime();
}
