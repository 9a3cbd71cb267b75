package com.tibco.pof.authorization.plugin;

/**
 *  UsersGroups membership plug-in is implemented by the StandardRoleMembershipConfig class.
 */
public class UsersGroupsPlugIn extends StandardRoleMembershipConfig
{
}
