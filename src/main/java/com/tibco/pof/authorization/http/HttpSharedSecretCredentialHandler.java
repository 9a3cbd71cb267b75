package com.tibco.pof.authorization.http;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.CredentialHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides access to operations that can be provided by a <code>CredentialHandler</code> that uses a shared secret and
 * redirection to authenticate, leaving any authentication information required to identify future transactions
 * to <code>HttpSession</code> and/or background authentication.
 *
 */
public interface HttpSharedSecretCredentialHandler extends CredentialHandler, HttpAuthenticationHandler {
    /**
     * Create an authentication context for a validated user using an alternative set of user credentials.
     * @param req the current <code>HttpServletRequest</code>
     * @param res the current <code>HttpServletResponse</code>
     * @param userName the user name to login
     * @param password the password to use
     * @return an authentication result if the credentials match
     * @exception AuthenticationException if the credentials don't match or there is some error
     */
    AuthenticationContext create(HttpServletRequest req, HttpServletResponse res, String userName, char[] password) throws AuthenticationException;

    /**
     * Log in a user using an alternative set of user credentials.
     * @param req the current <code>HttpServletRequest</code>
     * @param res the current <code>HttpServletResponse</code>
     * @param userName the user name to login
     * @param password the password to use
     * @return an authentication result if the credentials match
     * @exception AuthenticationException if the credentials don't match or there is some error
     */
    AuthenticationContext login(HttpServletRequest req, HttpServletResponse res, String userName, char[] password) throws AuthenticationException;
}
