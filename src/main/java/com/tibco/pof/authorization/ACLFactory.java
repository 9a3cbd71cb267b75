/*
 * Declares one authorization check of a resource and operation against an authentication context.
 */
package com.tibco.pof.authorization;

public interface ACLFactory
{
    boolean isAuthorized(Authorizable res, String operation, AuthenticationContext ctxt) ;
}
