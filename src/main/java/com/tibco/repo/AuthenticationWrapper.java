/*
 * Holds a user's credentials next to an authentication object that can be swapped later. A null
 * username or password is stored as an empty string, so the getters never return null. The
 * credentials are fixed at construction, while the auth reference is read and replaced under the
 * instance lock.
 */
package com.tibco.repo;

public class AuthenticationWrapper {

    /**
     * Not final because setAuth replaces it; only the synchronized getter and setter touch it.
     */
    private Object auth;

    private final String username;
    private final String password;

    /**
     * Instantiates a new authentication wrapper
     *
     * @param username the username (may be null)
     * @param password the password (may be null)
     * @param auth     authentication object
     */
    public AuthenticationWrapper(String username, String password, Object auth) {
        this.auth = auth;
        if (username == null) {
            this.username = "";
        } else {
            this.username = username;
        }
        if (password == null) {
            this.password = "";
        } else {
            this.password = password;
        }

    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public synchronized Object getAuth() {
        return auth;
    }

    public synchronized void setAuth(Object auth) {
        this.auth = auth;
    }


    @Override
    public String toString() {
        return "AuthenticationWrapper of user " + getUsername();
    }

    /**
     * Unlike toString, the result also contains the password.
     */
    public String toDebugString() {
        return "AuthenticationWrapper of user " + getUsername() + " with password " + getPassword();
    }
}
