/*
 * An unchecked exception carrying only a message, base of the search limit failure.
 */
package com.tibco.external.authplugin;

/**
 * Unchecked failure of a role membership plug-in.
 */
public class RoleMembershipRuntimeException extends RuntimeException
{
    public RoleMembershipRuntimeException(String message)
    {
        super(message);
    }
}
