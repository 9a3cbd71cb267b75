/*
 * Stand-in (stubs/) for the maker's password-policy library: the password does not match the history (wrong current password, or one used before).
 */
package com.tibco.security.swi.tibcryptx.excp.password;

import java.security.GeneralSecurityException;

public class InvalidPasswordHistoryException extends GeneralSecurityException {

    public InvalidPasswordHistoryException(String message) {
        super(message);
    }
}
