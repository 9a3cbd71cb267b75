package com.tibco.pof.authorization;

import com.tibco.pof.entity.AbstractChildEntity;
import com.tibco.security.swi.tibcryptx.excp.password.InvalidPasswordPolicyException;
import com.tibco.security.swi.tibcryptx.pswd.PasswordPolicy;
import com.tibco.security.tibcryptx.password.impl.PasswordPolicyImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A password policy, stored as an entity of the domain.
 *
 * @see com.tibco.security.swi.tibcryptx.pswd.PasswordPolicy
 * @see #getPasswordPolicy
 * @see #setPasswordPolicy(com.tibco.security.swi.tibcryptx.pswd.PasswordPolicy)
 */
public class PasswordPolicyEntity extends AbstractChildEntity {
    public static final String PASSWORD_POLICY_URI = "PasswordPolicy";

    /**
     * Transient, so after deserialization it is null and getPasswordPolicy reloads it from the
     * domain's stored stream.
     */
    private transient PasswordPolicy passwordPolicy = null;

    @Override
    public Class getEntityType() {
        return PasswordPolicyEntity.class;
    }

    /**
     * Marks this password policy entity for deletion.
     * Also removes the stored input stream.
     */
    @Override
    public void markForDeletion() {
        super.markForDeletion();
        // The policy bytes are stored in the domain under PASSWORD_POLICY_URI, apart from the
        // entity, so they are removed here as well.
        getMutableDomain().removeInputStream(PASSWORD_POLICY_URI);
    }

    /**
     * Return the password policy for this Authorization Domain.
     *
     * @throws IOException if an input/output error occurs trying to load the stored
     * password policy
     * @throws InvalidPasswordPolicyException if the stored password policy
     * is invalid
     *
     * @return null if there is no stored password policy
     */
    public synchronized PasswordPolicy getPasswordPolicy()
        throws IOException, InvalidPasswordPolicyException {
        if (passwordPolicy == null) {
            InputStream policyStream = getDomain().getInputStream(PASSWORD_POLICY_URI);
            if (policyStream == null) {
                // Nothing is cached when no stream exists, so later calls look again.
                return null;
            }
            passwordPolicy = new PasswordPolicyImpl(policyStream);
        }
        return passwordPolicy;
    }

    /**
     * Set the password policy for this entity.
     * The previous policy (if any) is replaced.
     *
     * @param _passwordPolicy the password policy to set
     * @throws IOException if the policy cannot be saved
     * @throws IllegalArgumentException if the policy is not a
     * <code>com.tibco.security.tibcryptx.password.impl.PasswordPolicyImpl</code>
     */
    public synchronized void setPasswordPolicy(PasswordPolicy _passwordPolicy)
        throws IOException {
        // Only PasswordPolicyImpl can write itself out through savePasswordPolicy. A null argument
        // also fails this check.
        if (!(_passwordPolicy instanceof PasswordPolicyImpl)) {
            throw new IllegalArgumentException("Can only store PasswordPolicy " +
                                               "implementations. Avoided rewriting " +
                                               "the PasswordPolicyImpl class.");
        }
        PasswordPolicyImpl policyImpl = (PasswordPolicyImpl)_passwordPolicy;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        policyImpl.savePasswordPolicy(output);
        byte[] data = output.toByteArray();
        // The stream is stored before the cached policy is replaced, so if saving throws
        // IOException the previous cached policy remains.
        getMutableDomain().storeInputStream(PASSWORD_POLICY_URI, new ByteArrayInputStream(data), data.length);
        passwordPolicy = _passwordPolicy;
    }
}
