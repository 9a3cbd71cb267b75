package com.tibco.pof.authorization.http;

import com.tibco.dd.authentication.AuthenticationConfiguration;
import com.tibco.dd.authentication.URLAuthenticationConfiguration;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.RequestContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * The URL authentication plug in for an authentication configuration.
 *
 */
public class URLAuthenticationPlugIn extends HttpSessionAuthenticationPlugIn {
    /** The URL used for authentication */
    protected String            mAuthenticationURL;
    /** The HTTP Client to execute authentication */
    protected HttpClient        mClient;

    /**
     * @see com.tibco.pof.authorization.AuthenticationPlugIn#init(com.tibco.dd.authentication.AuthenticationConfiguration)
     */
    @Override
    public void init(AuthenticationConfiguration cfg) {
        // The superclass init must run first because it sets mConfig, which is read on the next
        // line.
        super.init(cfg);

        // This cast assumes the configuration is a URLAuthenticationConfiguration. Any other type
        // throws a ClassCastException here.
        mAuthenticationURL = ((URLAuthenticationConfiguration)mConfig).getAuthenticationURL();
        createHttpClient(mAuthenticationURL);
    }

    /**
     * Internal implementation of validateCredential
     * @param user the name of the user being authenticated
     * @param cred the credential supplied
     * @param ctx the request context for authentication
     * @exception AuthenticationException if the user cannot be validated
     */
    @Override
    protected void validateCredential(String user, Credential cred, RequestContext ctx) throws AuthenticationException {
        // This starts false, so any exception thrown by authenticate is treated as a failed login
        // rather than passed on.
        boolean verified = false;

        try {
            verified = authenticate(user, ((PasswordCredential)cred).getClearText());
        } catch (Exception e) {
            // The cause is logged only when the debug role is active. The caller only ever sees
            // POF-12004.
            if(getLogger() != null) {
                if(getLogger().isRoleActive("debugRole")) {
                    getLogger().debug("debugRole", getLogCategory(), "While checking authentication with URL Authentication " + e, null);
                }
            }
        }

        if(!verified) {
            logAuthFailure(user);
            throw new AuthenticationException(ctx, "POF-12004", new Object[]{user});
        }
    }

    /**
     * Create the HTTP Client to use to authenticate against the HTTP server, and configure it for preemptive authentication.
     * @param authenticationURL the URL to authenticate against
     */
    protected void createHttpClient(String authenticationURL) {
        // BASIC AUTHENTICATION; concurrent logins each get a connection of their own
        mClient = new HttpClient(new MultiThreadedHttpConnectionManager());
        // With preemptive authentication, the credentials go out on the first request instead of
        // after a 401 challenge. That saves a round trip for each check.
        mClient.getState().setAuthenticationPreemptive(true);
    }

    /**
     * Perform an authentication test with the given credentials.
     * @param userName the user to authenticate with
     * @param password the password to authenticate with
     * @return <code>true</code> if the password is correct, <code>false</code> if it's not.
     * @exception Exception if there is some error in authenticating
     */
    protected boolean authenticate(String userName, char[] password) throws Exception {

        // BASIC AUTHENTICATION
        HttpState state = new HttpState();
        state.setAuthenticationPreemptive(true);
        state.setCredentials(null, null, new UsernamePasswordCredentials(userName, new String(password)));

        GetMethod m = new GetMethod(mAuthenticationURL);
        m.setDoAuthentication(true);
        try {
            int status;
            try {
                // An HttpException counts as a rejected login. Other IOExceptions propagate to
                // validateCredential, which also treats them as a failure.
                status = mClient.executeMethod(null, m, state);
            } catch (HttpException e) {
                if(getLogger() != null) {
                    if(getLogger().isRoleActive("debugRole")) {
                        getLogger().debug("debugRole", getLogCategory(), "While checking authentication with URL Authentication " + e, null);
                    }
                }
                return false;
            }
            // Only an exact 200 counts as success. Redirects, other 2xx codes and 401 all return
            // false.
            return status == 200;
        } finally {
            // This runs in finally so the connection is returned to the client on a normal return,
            // a false return or an exception.
            m.releaseConnection();
            m = null;
        }
    }

    /**
     * @see com.tibco.pof.authorization.impl.AbstractAuthenticationPlugIn#create(java.lang.String, com.tibco.pof.authorization.Credential, com.tibco.pof.authorization.RequestContext)
     */
    @Override
    public AuthenticationContext create(String userName, Credential cred, RequestContext ctx) {
        // The user is added to the mutable domain whenever create is called, so an externally
        // authenticated user gets a domain entry.
        return (AuthenticationContext)createAuthenticationContext(AuthorizationDomain.getMutableDomain().addUser(userName), ctx);
    }

    /**
     * @see com.tibco.pof.authorization.impl.AbstractAuthenticationPlugIn#createUserIfAuthenticated()
     */
    @Override
    public boolean createUserIfAuthenticated() {
        // Returning true means users not yet in the domain are created once the URL accepts their
        // credentials.
        return true;
    }

    /**
     * @see com.tibco.pof.authorization.impl.AbstractAuthenticationPlugIn#destroy()
     */
    @Override
    public void destroy() {
        super.destroy();
        // After destroy, authenticate would fail on the null client until init runs again.
        mClient = null;
    }
}
