/*
 * Stand-in (stubs/) for the maker's password-policy library: makes policies.
 */
package com.tibco.security.swi.tibcryptx.pswd.factory;

import com.tibco.security.swi.tibcryptx.pswd.PasswordPolicy;
import com.tibco.security.tibcryptx.password.impl.PasswordPolicyImpl;

public class PasswordPolicyFactory {

    /** A policy with no rules, for recording a password as it is (the format names the policy's storage form). */
    public static PasswordPolicy getDummyPasswordPolicyInstance(String format) {
        return new PasswordPolicyImpl();
    }
}
