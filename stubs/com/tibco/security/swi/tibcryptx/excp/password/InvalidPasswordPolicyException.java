/*
 * Stand-in (stubs/) for the maker's password-policy library: a password policy cannot be read, or a password breaks the policy.
 */
package com.tibco.security.swi.tibcryptx.excp.password;

import java.security.GeneralSecurityException;

public class InvalidPasswordPolicyException extends GeneralSecurityException {

    public InvalidPasswordPolicyException(String message) {
        super(message);
    }
}
