/*
 * Stand-in (stubs/) for the maker's password-policy library: checks and records passwords in an
 * account's password history under a policy.
 */
package com.tibco.security.tibcryptx.password;

import com.tibco.security.AXSecurityException;
import com.tibco.security.swi.tibcryptx.pswd.PasswordHistory;
import com.tibco.security.swi.tibcryptx.pswd.PasswordPolicy;

import java.security.GeneralSecurityException;

public interface PasswordEnforcementMgr {

    /**
     * Returns when the password is the current one; otherwise counts a failure and throws (the
     * account locks after the policy's number of failures). A stored value that cannot be read gives
     * AXSecurityException.
     */
    void passwordAuthentication(char[] password, PasswordPolicy policy, PasswordHistory history)
            throws AXSecurityException, GeneralSecurityException;

    /** Records the first password of an account. */
    void initialPasswordAdd(String user, char[] password, PasswordPolicy policy, PasswordHistory history)
            throws GeneralSecurityException;

    /** Sets a new password without the old one (an administrator's reset) and flags the reset. */
    void resetPassword(String user, char[] newPassword, PasswordPolicy policy, PasswordHistory history)
            throws GeneralSecurityException;

    /** Changes the password when the old one is the current one. */
    void changePassword(String user, char[] newPassword, char[] oldPassword, PasswordPolicy policy,
                        PasswordHistory history) throws GeneralSecurityException;
}
