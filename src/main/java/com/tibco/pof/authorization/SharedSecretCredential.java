package com.tibco.pof.authorization;

/**
 * <p>Represents a shared secret credential in addition to a normal credential. The password
 * cannot be retrieved in clear text; it can only be matched.
 * This credential is mainly used for storing machine identities.
 * </p>
 *
 */
public interface SharedSecretCredential extends Credential {

    /**
     * Sets the credential's password.
     * @param password the new password
     */
    public void setPassword(char[] password);

    /**
     * Verifies whether the given password matches this credential's password.
     * @param testPassword the password to check
     * @return true if the password matches
     */
    public boolean matchPassword(char[] testPassword);
}
