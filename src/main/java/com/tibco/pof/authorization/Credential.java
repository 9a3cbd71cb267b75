package com.tibco.pof.authorization;

import com.tibco.pof.entity.StringSerializable;

import java.io.Serializable;

/**
 * This interface defines the behavior of a credential. A credential is
 * the part of security token that allows access to a resource or
 * authenticates a user.
 * <p>
 * For example, a credential might be a password.
 * </p>
 *
 * @see com.tibco.pof.authorization.RequestContext
 * @see com.tibco.pof.authorization.CredentialHandler
 */
public interface Credential extends StringSerializable, Serializable {
    /**
     * The logging category used in logging events that are related to this
     * interface.
     */
    public static final String LOG_CATEGORY = "Credential";

    /**
     * Returns a human-readable string description of the credential.
     *
     * @return a String
     */
    @Override
    public String toString();

    /**
     * Returns a string (internal format) representation of the credential.
     *
     * @return a String
     */
    @Override
    public String writeString();

    /**
     * Initializes the credential from a streamed string representation of
     * the credential.
     *
     * @param value the streamed string
     */
    @Override
    public void readString(String value);

    /**
     * Indicates whether the <code>Credential</code> matches the stored
     * credential.
     *
     * @param suppliedCredential the credential being checked
     * @return <code>true</code> if the stored credential matches
     * the credential being checked
     */
    public boolean matchCredential(Credential suppliedCredential);

    /**
     * Return the date when this credential is expired.
     *
     * @return the time in milliseconds (since 1970)
     */
    public long getExpiredDate();

    /**
     * Set the time when this credential is expired.
     *
     * @param value the time in milliseconds (since 1970)
     */
    public void setExpiredDate(long value);

    /**
     * Return the date when this credential can be removed.
     *
     * @return the time in milliseconds (since 1970)
     */
    public long getRemoveableDate();

    /**
     * Set the time when this credential can be removed.
     *
     * @param value the time in milliseconds (since 1970)
     */
    public void setRemoveableDate(long value);
}
