/*
 * An unchecked exception that wraps the cause of a failed user management call.
 */
package com.tibco.external.usermgmt;

/**
 * Unchecked failure of a user management call.
 */
public class UserRuntimeException extends RuntimeException
{
    public UserRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
