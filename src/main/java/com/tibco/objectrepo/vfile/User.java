package com.tibco.objectrepo.vfile;

/**
 * User represents a user on the system, it may be
 * used when accessing the virtual file system.
 */

public class User
{
    /**
     * Name user name.
     */
    private String userName;
    /**
     * password may be null.
     */
    private Object credential;

    /**
     * constructor
     */
    public User(String userName, Object credential) {
        // Both values are stored as given; the credential may be null.
        this.userName = userName;
        this.credential = credential;
    }

    /**
     * Get the user name.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Get the credential.
     */
    public Object getCredential() {
        return credential;
    }

    /** Converts to a string */
    @Override
    public String toString() {
        // With no credential the string is just the user name, so no trailing ":" is printed.
        if (credential == null) {
            return userName;
        }
        // The credential's own toString is appended after a colon, e.g. "bob:xyz", so whatever it
        // prints appears in the result.
        return userName + ":" + credential.toString();
    }
}
