/*
 * Stand-in (stubs/) for the maker's password-policy library: a password history holds no password.
 */
package com.tibco.security.swi.tibcryptx.excp.password;

import java.security.GeneralSecurityException;

public class EmptyPasswordHistoryException extends GeneralSecurityException {

    public EmptyPasswordHistoryException() {
        super("The password history is empty");
    }
}
