/*
 * Stand-in (stubs/) for the maker's password-policy library: the rules passwords are held to.
 */
package com.tibco.security.swi.tibcryptx.pswd;

public interface PasswordPolicy {

    /** Whether passwords are kept only as hashes (not retrievable). */
    boolean isHashPasswordMode();
}
