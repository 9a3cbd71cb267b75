package com.tibco.pof.authorization.plugin;

/**
 * Users only role membership plugin allows the roles' membership to be a list of user.
 */
class UsersPlugIn extends UsersRoleMembershipConfig {
    
    //same as the configuration class
}
