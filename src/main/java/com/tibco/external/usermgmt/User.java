package com.tibco.external.usermgmt;

import com.tibco.external.PropertySet;
import com.tibco.external.SecuredPropertySet;

import java.util.Locale;

/**
 * Represents a user object
 */
public interface User
    extends PropertySet, SecuredPropertySet
{
    /**
     * Returns the name associated with the user
     * @return the name of the user
     */
    public String getName();

    /**
     * Gets the locale associated with this user.
     * The locale will be associated with a session to present a
     * user interface in a given language.
     * @return the locale associated with the user or <code>null</code>
     */
    public Locale getLocale();

    /**
     * Sets the locale for the user.
     * @param locale the locale to associate with this user
     */
    public void setLocale(Locale locale);

    /**
     * Sets a new password for the user.
     * @param password the new password for this user
     */
    public void setPassword(char[] password);

    /**
     * Updates the password for a user.
     * @param newPassword the new password
     * @param oldPassword the old password
     */
    public void setPassword(char[] newPassword, char[] oldPassword);

    /**
     * Returns <code>true</code> if the passwords match.
     * @param password the password to compare
     * @return <code>true</code> if the passwords match
     */
    public boolean matchPassword(char[] password);

    /**
     * Determines whether the user object is synchronized to the customer's
     * databases.
     * @return <code>true</code> if the user has been synchronized with the
     * customer's databases
     */
    public boolean isSynchronized();

    /**
     * Redeclared with the same signatures as in the extended interfaces; plain and secured
     * properties are set and removed separately.
     */
    public void setProperty(String key, String value);
    public void removeProperty(String key);
    public void setSecuredProperty(String key, String value);
    public void removeSecuredProperty(String key);
}
