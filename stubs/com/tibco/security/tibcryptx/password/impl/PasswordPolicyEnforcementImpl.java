/*
 * Stand-in (stubs/) for the maker's password-policy library: keeps salted SHA-256 hashes of the
 * passwords in the history, newest first, and applies a PasswordPolicyImpl's rules (minimum length,
 * no reuse of the last historySize passwords, lock-out after maxFailures failed checks).
 */
package com.tibco.security.tibcryptx.password.impl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.swi.tibcryptx.excp.password.AccountLockoutException;
import com.tibco.security.swi.tibcryptx.excp.password.InvalidPasswordHistoryException;
import com.tibco.security.swi.tibcryptx.excp.password.InvalidPasswordPolicyException;
import com.tibco.security.swi.tibcryptx.pswd.Password;
import com.tibco.security.swi.tibcryptx.pswd.PasswordHistory;
import com.tibco.security.swi.tibcryptx.pswd.PasswordPolicy;
import com.tibco.security.tibcryptx.password.PasswordEnforcementMgr;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

public class PasswordPolicyEnforcementImpl implements PasswordEnforcementMgr {

    private static final String PREFIX = "{SSHA256}";
    private static final int SALT = 8;

    private static final PasswordPolicyImpl NO_RULES = new PasswordPolicyImpl();

    private static PasswordPolicyImpl rules(PasswordPolicy policy) {
        return policy instanceof PasswordPolicyImpl ? (PasswordPolicyImpl) policy : NO_RULES;
    }

    public void passwordAuthentication(char[] password, PasswordPolicy policy, PasswordHistory history)
            throws AXSecurityException, GeneralSecurityException {
        checkLockout(policy, history);
        if (matches(password, history.getPasswordValue())) {
            if (history.getFailureCount() != 0) {
                history.resetFailureCount();
            }
            return;
        }
        fail(policy, history);
    }

    public void initialPasswordAdd(String user, char[] password, PasswordPolicy policy, PasswordHistory history)
            throws GeneralSecurityException {
        checkRules(password, policy);
        List list = new ArrayList();
        list.add(new Entry(hash(password)));
        history.setHistory(list);
        history.resetFailureCount();
    }

    public void resetPassword(String user, char[] newPassword, PasswordPolicy policy, PasswordHistory history)
            throws GeneralSecurityException {
        checkRules(newPassword, policy);
        checkNotReused(newPassword, policy, history);
        record(newPassword, policy, history);
        history.resetFailureCount();
        history.setPasswordReset(true);
    }

    public void changePassword(String user, char[] newPassword, char[] oldPassword, PasswordPolicy policy,
                               PasswordHistory history) throws GeneralSecurityException {
        checkLockout(policy, history);
        if (!matchesStored(oldPassword, history.getPasswordValue())) {
            fail(policy, history);
        }
        checkRules(newPassword, policy);
        checkNotReused(newPassword, policy, history);
        record(newPassword, policy, history);
        history.resetFailureCount();
        history.setPasswordReset(false);
    }

    private static void checkLockout(PasswordPolicy policy, PasswordHistory history) throws AccountLockoutException {
        int max = rules(policy).getMaxFailures();
        if (max > 0 && history.getFailureCount() >= max) {
            throw new AccountLockoutException("The account is locked after " + max + " failed password checks");
        }
    }

    private static void fail(PasswordPolicy policy, PasswordHistory history) throws GeneralSecurityException {
        history.increaseFailureCount();
        checkLockout(policy, history);
        throw new InvalidPasswordHistoryException("The password does not match");
    }

    private static void checkRules(char[] password, PasswordPolicy policy) throws InvalidPasswordPolicyException {
        int min = rules(policy).getMinLength();
        if (password == null || password.length < min) {
            throw new InvalidPasswordPolicyException("The password must have at least " + min + " characters");
        }
    }

    private static void checkNotReused(char[] password, PasswordPolicy policy, PasswordHistory history)
            throws GeneralSecurityException {
        List list = history.getHistory();
        int n = Math.min(rules(policy).getHistorySize(), list == null ? 0 : list.size());
        for (int i = 0; i < n; i++) {
            if (matchesStored(password, ((Password) list.get(i)).getValue())) {
                throw new InvalidPasswordHistoryException("The password was used before");
            }
        }
    }

    /** Puts the new password first and keeps the earlier ones the policy remembers. */
    private static void record(char[] password, PasswordPolicy policy, PasswordHistory history)
            throws GeneralSecurityException {
        List old = history.getHistory();
        List list = new ArrayList();
        list.add(new Entry(hash(password)));
        int keep = old == null ? 0 : Math.min(rules(policy).getHistorySize(), old.size());
        for (int i = 0; i < keep; i++) {
            Password p = (Password) old.get(i);
            Entry e = new Entry(p.getValue());
            e.setCreationDate(p.getCreationDate());
            list.add(e);
        }
        history.setHistory(list);
    }

    private static boolean matches(char[] password, String stored) throws AXSecurityException {
        try {
            return matchesStored(password, stored);
        } catch (GeneralSecurityException e) {
            throw new AXSecurityException("Cannot check the stored password: " + e.getMessage(), e);
        }
    }

    private static boolean matchesStored(char[] password, String stored) throws GeneralSecurityException {
        if (password == null || stored == null || !stored.startsWith(PREFIX)) {
            throw new InvalidPasswordHistoryException("The stored password cannot be read");
        }
        byte[] all;
        try {
            all = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            throw new InvalidPasswordHistoryException("The stored password cannot be read");
        }
        if (all.length <= SALT) {
            throw new InvalidPasswordHistoryException("The stored password cannot be read");
        }
        byte[] salt = Arrays.copyOf(all, SALT);
        byte[] digest = Arrays.copyOfRange(all, SALT, all.length);
        return MessageDigest.isEqual(digest, digest(salt, password));
    }

    private static String hash(char[] password) throws GeneralSecurityException {
        byte[] salt = new byte[SALT];
        new SecureRandom().nextBytes(salt);
        byte[] digest = digest(salt, password);
        byte[] all = Arrays.copyOf(salt, SALT + digest.length);
        System.arraycopy(digest, 0, all, SALT, digest.length);
        return PREFIX + Base64.getEncoder().encodeToString(all);
    }

    private static byte[] digest(byte[] salt, char[] password) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(salt);
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        byte[] b = new byte[bytes.remaining()];
        bytes.get(b);
        md.update(b);
        Arrays.fill(b, (byte) 0);
        return md.digest();
    }

    /** A history entry that is not (yet) stored anywhere. */
    private static class Entry implements Password {
        private String mValue;
        private Date mCreated = new Date();

        Entry(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        public Date getCreationDate() {
            return mCreated;
        }

        public void setCreationDate(Date date) {
            mCreated = date;
        }
    }
}
