/*
 * Stand-in (stubs/) for the maker's password-policy library: the account is locked after too many failed password checks.
 */
package com.tibco.security.swi.tibcryptx.excp.password;

import java.security.GeneralSecurityException;

public class AccountLockoutException extends GeneralSecurityException {

    public AccountLockoutException(String message) {
        super(message);
    }
}
