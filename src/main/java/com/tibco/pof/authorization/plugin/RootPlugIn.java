/*
 * Adds nothing to RootRoleMembershipConfig; it only provides a subclass type.
 */
package com.tibco.pof.authorization.plugin;

public class RootPlugIn extends RootRoleMembershipConfig {
}
