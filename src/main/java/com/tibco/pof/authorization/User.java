package com.tibco.pof.authorization;

import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityRuntimeException;
import com.tibco.pof.entity.Extendible;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.entity.build.MutableChildFactory;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableExtendible;
import com.tibco.security.swi.tibcryptx.pswd.PasswordHistory;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * <P>Specifies a user in the authorization domain.</P>
 *
 * <P>
 * User objects must have a unique name. Two users must not be created with the same name in the same domain.
 * </P>
 *
 * <P>
 * A user can be in two states: unsynchronized and synchronized. An unsynchronized user has no associated corporate user object.
 * A synchronized user is associated with a corporate user object.
 * </P>
 *
 *
 */
public interface User extends Principal, KeyByName, Extendible, Entity, ChildFactory, MutableExtendible, MutableEntity, MutableChildFactory, Lockable, PasswordHistory,  CorpObjectReference {


    /**
     * returned by getUserSource() to indicate that the source is not defined yet.
     */
    static final int USER_SOURCE_UNDEFINED = 0x00;

    /**
     * Value returned by getUserSource() when this user is a local (unsynchronized) user.
     */
    static final int USER_SOURCE_LOCAL = 0x01;

    /**
     * Value returned by getUserSource() when this user is a synchronized user.
     */
    static final int USER_SOURCE_SYNCHRONIZED = 0x02;

    /**
     * Sets the user name.
     * @param theName The user name
     */
    @Override
    void setName(String theName);


    /**
     * Get the user name specified at creation time (not to be used for authentication).
     * @return the user name, as specified at creation time
     */
    String getCaseSensitiveName();

    /**
     * Gets the credentials associated with this user, if any.
     * @return The credentials of this user
     */
    Collection getCredentials();

    /**
     * Authenticates a user using the given credential.
     *
     * @param theCredential The credential to validate
     * @return True if the credentials match, else False
     */
    boolean matchCredential(Credential theCredential);


    /***
     * Sets a new password for the user.
     * @param newPassword the new password
     * @throws InvalidCredentialException If the password is not valid
     */
    void setPassword(char[] newPassword) throws InvalidCredentialException;


    /**
     * Changes the password after checking the old one. A mismatch or an invalid new password is
     * reported through the declared exceptions.
     */
    void setPassword(char[] oldPassword, char[] newPassword)
            throws InvalidCredentialException, GeneralSecurityException;

    /**
     * Sets whether the user's password has been reset.
     * @param bResetFlag true if the password has been reset
     */
    void setPasswordReset(boolean bResetFlag);
    /**
     * Tells whether the password has been flagged as reset, as set by setPasswordReset.
     */
    boolean isPasswordReset();
    /**
     * The locale to run applications in.
     * @return The locale
     */
    Locale getLocale();
    /**
     * Sets a new locale
     * @param loc The locale
     */
    void setLocale(Locale loc);

    /**
     * <P>Returns a list of all roles to which the user belongs directly.</P>
     *
     * @return The list of roles the user belongs to directly
     */
    List getImmediateRoles();

    /**
     * Returns a List of roles to which the user belongs.
     * @return The list of roles this user belongs to
     */
    List getRoles();


    /**
     * Returns all roles to which the user belongs.
     * @return The list of all roles this user belongs to
     */
    List getAllRoles();

    /**
     * Returns the names of all properties of this entity.
     * If inherited is true this list includes the property names of inherited properties.
     * @param inherited setting indicating if the user should consider inherited properties
     * @return The property names
     * @throws EntityRuntimeException Runtime exception on call
     */
    Collection getPropertyNames(boolean inherited) throws EntityRuntimeException;

    /**
     * Gets the value associated with a named extendible property.
     * @param key Property name
     * @param inherited Include inherited properties in lookup
     * @return The property value, or null if property does not exist
     * @throws EntityRuntimeException Runtime exception on call
     */
    String getProperty(String key, boolean inherited) throws EntityRuntimeException;

    /**
     * Sets a value for a named extendible property of the user.
     * @param key The name of the property
     * @param value The value to set for the named extendible property
     * @param inheritable Should the property be inheritable
     * @throws EntityRuntimeException Could not set the property-value
     */
    void setProperty(String key, String value, boolean inheritable) throws EntityRuntimeException;

    /**
     * Tells whether the named extendible property exists in this entity or one of its ancestors (if inherited is true).
     * @param key Property name
     * @param inherited Is the caller looking for an inheritable property
     * @return True The property exists
     * @throws EntityRuntimeException Runtime exception on call
     */
    boolean propertyExists(String key, boolean inherited) throws EntityRuntimeException;

    /**
     * Returns the number of failed login attempts of this user.
     * @return The number of login failures
     */
    int getFailureCount();
    /**
     * Resets the number of failed login attempts.
     */
    void resetFailureCount();
    /**
     * <p>Increases the <code>getFailureCount()</code> number by 1.</p>
     */
    void increaseFailureCount();

    /**
     * Returns the source of the user.
     *
     * @return USER_SOURCE_LOCAL for a local user,<br> USER_SOURCE_SYNCHRONIZED for a synchronized user,<br> USER_SOURCE_UNDEFINED if not defined yet.
     */
    int getUserSource();

    /**
     * Set the user source.
     * @param originValue the new value of the user source.
     */
    void setUserSource(int originValue);

    /**
     * Returns whether this user is part of an external authentication mechanism
     *
     * @return Whether this user is part of an external authentication mechanism
     */
    boolean isExternalAuthenticated();

    /**
     * Sets whether this user is part of an external authentication mechanism
     *
     * @param externalAuthenticated whether this user is part of an external authentication mechanism
     */
    void setExternalAuthenticated(boolean externalAuthenticated);


    /**
     * Returns the corporate user this user is associated with. This is meaningful for synchronized
     * users.
     */
    CorpUser getCorpUser();

    /**
     * Tells whether this user must be upgraded. When true, upgrade should be called with the
     * matching corporate user.
     */
    boolean needsUpgrade();

    /**
     * Upgrades this user using the given corporate user. The return value reports whether the
     * upgrade succeeded.
     */
    boolean upgrade(CorpUser inCorpUser);
}
