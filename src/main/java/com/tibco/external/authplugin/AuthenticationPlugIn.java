/*
 * Declares the calls a pluggable authenticator answers: setup and teardown, a login check that
 * yields a subject, verification of the subject a later request carries, and logout, each given
 * that request's context.
 */
package com.tibco.external.authplugin;

import com.tibco.external.usermgmt.AuthenticationSubject;

/**
 * A custom authentication plug-in: checks a user name and password, verifies later requests of
 * an authenticated subject and logs it out.
 */
public interface AuthenticationPlugIn
{
    public void init();

    public void destroy();

    /**
     * @return the subject, authenticated or not
     */
    public AuthenticationSubject login(String username, char[] password, RequestCtx reqCtx);

    /**
     * @return the subject that the request carries, or <code>null</code> when it carries none
     */
    public AuthenticationSubject verify(RequestCtx reqCtx);

    public void logout(RequestCtx reqCtx);
}
