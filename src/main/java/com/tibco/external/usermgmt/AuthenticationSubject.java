/*
 * Holds the outcome of an authentication attempt: a username, its password characters and whether
 * the check succeeded. The no-argument constructor leaves both credentials null and the flag
 * false.
 */
package com.tibco.external.usermgmt;

/**
 * Represents a subject who has succesfully authenticated against an
 * {@link com.tibco.external.authplugin.AuthenticationPlugIn authentication
 * plug-in}.
 */
public class AuthenticationSubject
{
    private boolean authenticated = false;
    private String username;
    private char[] password;

    public AuthenticationSubject() {
    }

    public AuthenticationSubject(
        String username,
        char[] password,
        boolean authenticated)
    {
        this.username = username;
        this.password = password;
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated()
    {
        return authenticated;
    }

    public String getUsername()
    {
        return username;
    }

    public char[] getPassword()
    {
        // Returns the stored array itself, so changes the caller makes to it show up in this
        // subject.
        return password;
    }
}
