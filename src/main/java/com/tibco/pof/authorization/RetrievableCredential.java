package com.tibco.pof.authorization;

/**
 * This interface defines the behavior of a credential whose clear text
 * (unencrypted) and encrypted forms can be retrieved.
 *
 * @see SharedSecretCredential
 */
public interface RetrievableCredential extends SharedSecretCredential {
    /**
     * Returns the clear text (unencrypted) of the credential.
     * If the clear text cannot be retrieved, then an empty array
     * must be returned.
     *
     * @return a char[]
     */
    public char[] getClearText();

    /**
     * Returns the encrypted text of the stored credential.
     *
     * @return a String
     */
    public String getEncryptedText();
}
