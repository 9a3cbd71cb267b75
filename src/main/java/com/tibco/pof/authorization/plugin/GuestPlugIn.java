/*
 * Adds nothing to GuestRoleMembershipConfig; it is the config class name that the guest descriptor
 * records.
 */
package com.tibco.pof.authorization.plugin;

public class GuestPlugIn extends GuestRoleMembershipConfig {
}
