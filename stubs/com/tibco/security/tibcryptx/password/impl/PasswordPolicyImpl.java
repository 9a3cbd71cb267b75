/*
 * Stand-in (stubs/) for the maker's password-policy library: a policy stored as a java.util.Properties
 * XML document with the keys hashPasswordMode (true/false), minLength (characters), historySize
 * (earlier passwords that may not be used again) and maxFailures (failed checks before the account
 * locks; 0 never locks). Missing keys mean no rule.
 */
package com.tibco.security.tibcryptx.password.impl;

import com.tibco.security.swi.tibcryptx.excp.password.InvalidPasswordPolicyException;
import com.tibco.security.swi.tibcryptx.pswd.PasswordPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

public class PasswordPolicyImpl implements PasswordPolicy {

    private final Properties mProps = new Properties();
    private boolean mHashMode;
    private int mMinLength;
    private int mHistorySize;
    private int mMaxFailures;

    /** A policy with no rules. */
    public PasswordPolicyImpl() {
    }

    public PasswordPolicyImpl(InputStream in) throws IOException, InvalidPasswordPolicyException {
        try {
            mProps.loadFromXML(in);
        } catch (InvalidPropertiesFormatException e) {
            throw new InvalidPasswordPolicyException("Password policy is not a valid document: " + e.getMessage());
        }
        mHashMode = Boolean.parseBoolean(mProps.getProperty("hashPasswordMode", "false").trim());
        mMinLength = number("minLength");
        mHistorySize = number("historySize");
        mMaxFailures = number("maxFailures");
    }

    private int number(String key) throws InvalidPasswordPolicyException {
        String v = mProps.getProperty(key, "0").trim();
        try {
            int n = Integer.parseInt(v);
            if (n >= 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new InvalidPasswordPolicyException("Password policy " + key + " is not a number of 0 or more: " + v);
    }

    public void savePasswordPolicy(OutputStream out) throws IOException {
        mProps.storeToXML(out, "password policy");
    }

    public boolean isHashPasswordMode() {
        return mHashMode;
    }

    int getMinLength() {
        return mMinLength;
    }

    int getHistorySize() {
        return mHistorySize;
    }

    int getMaxFailures() {
        return mMaxFailures;
    }
}
