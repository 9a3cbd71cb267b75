/*
 * Adds nothing to GroupRoleMembershipConfig; it is the config class name that the group descriptor
 * records.
 */
package com.tibco.pof.authorization.plugin;

public class GroupPlugIn extends GroupRoleMembershipConfig {
}
