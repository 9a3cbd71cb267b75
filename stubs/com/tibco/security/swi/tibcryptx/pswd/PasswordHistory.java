/*
 * Stand-in (stubs/) for the maker's password-policy library: the passwords of one account, newest
 * first, with its failed-check count and reset flag.
 */
package com.tibco.security.swi.tibcryptx.pswd;

import com.tibco.security.swi.tibcryptx.excp.password.EmptyPasswordHistoryException;

import java.util.List;

public interface PasswordHistory {

    /** The Password entries, newest (the current password) first. */
    List getHistory();

    void setHistory(List history);

    int getPasswordHistoryLength();

    /** The stored value of the current password. */
    String getPasswordValue() throws EmptyPasswordHistoryException;

    void setPasswordReset(boolean reset);

    boolean isPasswordReset();

    int getFailureCount();

    void resetFailureCount();

    void increaseFailureCount();
}
