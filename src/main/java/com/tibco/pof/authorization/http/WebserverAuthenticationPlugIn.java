/*
 * Authenticates users that the web server has already authenticated, and ties each one to an HTTP
 * session through a sign-in cookie. getVerifyCredential turns the Authorization header into a
 * password credential. verify either hands off to a wrapper or checks the sign-in cookie against
 * the current session; when needed it creates a session through createSession and issues a fresh
 * cookie, then builds an authentication context for the container's remote user. The servlet
 * context parameter read by getEnableWebserverAuthenticationLogout decides whether a stale cookie
 * is rejected or replaced, and logout invalidates the session through removeSession.
 */
package com.tibco.pof.authorization.http;

import com.tibco.dd.authentication.WebServerAuthenticationConfiguration;
import com.tibco.external.authplugin.HttpRequestCtx;
import com.tibco.external.authplugin.RequestCtx;
import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.RequestContext;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.authorization.impl.AbstractAuthenticationPlugIn;
import com.tibco.pof.log.Logger;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import java.util.Base64;

/**
 * A authentication plug in for the Web Server, using Basic, Digest or NTLM authentication, indicated by variables in the
 * <code>WebserverAuthenticationHandler</code>.
 *
 */
public class WebserverAuthenticationPlugIn extends AbstractAuthenticationPlugIn {

    /** The name of the session cookie used for signin */
    public static final String TIBCO_SIGN_IN_COOKIE_NAME = "TIBCOSIGNIN";

    /** Servlet context init parameter controlling whether a sign-in cookie that does not match the current session
     * causes verification to fail (default) or a new session to be created.
     */
    public static final String PARAM_TIBCO_ENABLE_WEBSERVER_AUTHENTICATION_LOGOUT = "tibco.enable_webserver_authentication_logout";

    /**
     * This is the MIME decoder, so characters outside the Base64 alphabet, such as line breaks,
     * are skipped rather than rejected; Base64.Decoder instances can be shared across threads.
     */
    private static transient Base64.Decoder decoder = Base64.getMimeDecoder();

    /**
     * @see com.tibco.pof.authorization.impl.AbstractAuthenticationPlugIn#getVerifyCredential(com.tibco.pof.authorization.RequestContext)
     */
    @Override
    public RetrievableCredential getVerifyCredential(RequestContext ctx) {
        HttpServletRequest req = ((HttpRequestContext)ctx).getRequest();
        //This is for basic authentication
        String authHeaderValue = req.getHeader("Authorization");
        // Without the header there is nothing to verify, so null is returned rather than an empty
        // credential.
        if (authHeaderValue == null) {
            if (getLogger() != null) {
                getLogger().debug("errorRole", getLogCategory(), "Missing Authorization header", null);
            }
            return null;
        }

        StringTokenizer st;

        st = new StringTokenizer(authHeaderValue, " ");
        String clearCredentials = null;
        if (st.hasMoreTokens()) {
            String scheme = st.nextToken();
            // The scheme match ignores case, so "Basic" and "BASIC" both take the decoding path.
            if (scheme.equalsIgnoreCase("BASIC")) {
                String credentials = st.nextToken();
                try {
                    // Malformed Base64 leaves clearCredentials null; the check below then logs
                    // nothing more and the method returns null.
                    clearCredentials = new String(decoder.decode(credentials));
                } catch (IllegalArgumentException e) {
                    if (getLogger() != null) {
                        getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
                    }
                }
            } else {
                // Other schemes: the next token is used as is
                if (getLogger() != null) {
                    getLogger().debug("warnRole", getLogCategory(), "Unrecognized scheme " + scheme + " in Authorization header", null);
                }

                // For a header such as "Custom user:pw", the token "user:pw" is taken verbatim
                // with no decoding.
                clearCredentials = st.nextToken();
            }
            if (clearCredentials != null) {
                // The split happens at the first colon only, so the password may itself contain
                // colons: "user:a:b" yields the password "a:b". The name part is not stored on the
                // credential here.
                int colon = clearCredentials.indexOf(':');
                if (colon != -1) {
                    RetrievableCredential pwd = getVerifyCredentialInstance();
                    pwd.setPassword(clearCredentials.substring(colon + 1).toCharArray());
                    return pwd;
                } else if (getLogger() != null) {
                    getLogger().debug("warnRole", getLogCategory(), "Missing : separator between name and password", null);
                }
            }
        } else if (getLogger() != null) {
            getLogger().debug("errorRole", getLogCategory(), "Missing value set in Authorization header", null);
        }
        return null;
    }

    /**
     * @see com.tibco.pof.authorization.impl.AbstractAuthenticationPlugIn#verify(com.tibco.external.authplugin.RequestCtx)
     */
    @Override
    public AuthenticationSubject verify(RequestCtx ctx) {
        // When a wrapper exists and this call did not come from inside it, the wrapper handles the
        // whole verification instead of the checks below.
        if((mWrapper != null) && !mWrapper.isInsideWrapper()) {
            return mWrapper.verify(ctx);
        }
        if (!(ctx instanceof HttpRequestCtx))
            throw new IllegalArgumentException("Must specify an HttpRequestContext");
        HttpRequestCtx httpCtx = (HttpRequestCtx)ctx;
        Cookie[] cookies = httpCtx.getRequest().getCookies();
        Cookie sessionCookie = null;
        if (cookies != null) {
            // The first cookie named TIBCOSIGNIN wins, and any later cookies with the same name
            // are ignored.
            for (int i = 0; i < cookies.length; i++) {
                Cookie ck = cookies[i];
                if (ck.getName().equals(TIBCO_SIGN_IN_COOKIE_NAME)) {
                    sessionCookie = ck;
                    break;
                }
            }
        }

        if (sessionCookie == null) {
            // On a first visit the session is created before the cookie, so that getSession(false)
            // below returns it and the cookie carries its id.
            createSession(ctx);
            if (getLogger() != null) {
                getLogger()
                    .debug("debugRole", getLogCategory(),
                           "Creating Signin Cookie", null);
            }
            AbstractHttpAuthenticationHandler.addCookie(TIBCO_SIGN_IN_COOKIE_NAME, httpCtx.getRequest().getSession(false).getId(),
                    -1, ((WebServerAuthenticationConfiguration)mConfig).getCookieDomain(),
                    ((WebServerAuthenticationConfiguration)mConfig).getPath(), ctx);
        } else {
            String cookieVal = sessionCookie.getValue();
            HttpSession session = httpCtx.getRequest().getSession(false);
            // The cookie value is compared with the current session id, and a missing session
            // counts as a mismatch, as after the session expired or was invalidated by logout.
            if (session == null || !session.getId().equals(cookieVal)) {
                // The sign-in cookie does not match the current session.
                if (getEnableWebserverAuthenticationLogout(ctx)) {
                    //if logout is enabled.. if the session cookie and session does not match, its an error...
                    throw new AuthenticationException("POF-12023");
                }
                // This point is reached only when the logout parameter is false: the mismatch is
                // repaired with a new session and a cookie holding its id, which replaces the
                // stale value.
                createSession(ctx);
                if (getLogger() != null) {
                    getLogger()
                        .debug("debugRole", getLogCategory(),
                               "Creating Signin Cookie", null);
                }
                AbstractHttpAuthenticationHandler.addCookie(TIBCO_SIGN_IN_COOKIE_NAME, httpCtx.getRequest().getSession(false).getId(),
                        -1, ((WebServerAuthenticationConfiguration)mConfig).getCookieDomain(),
                        ((WebServerAuthenticationConfiguration)mConfig).getPath(), ctx);
            }
        }
        // getRemoteUser gives the name that the web server or container authenticated, or null if
        // it authenticated no one; the cookie handling above only binds that user to a session.
        return createAuthenticationContext(getDomainUserName(httpCtx.getRequest().getRemoteUser()), ctx);
    }

    /**
     * Gets the 'tibco.enable_webserver_authentication_logout' init parameter from the servlet context.
     * Defaults to true when the parameter is not set. When true, a sign-in cookie that does not
     * match the current session makes verification fail; when false, a new session is created.
     *
     * @param ctx The request context
     */
    protected boolean getEnableWebserverAuthenticationLogout(RequestCtx ctx) {
        String value = null;
        // The servlet's context is preferred, and the session's context is consulted only when no
        // servlet is attached. If a servlet exists but has no config, the value stays null and the
        // default applies.
        HttpServlet servlet = ((HttpRequestCtx)ctx).getServlet();
        if (servlet != null) {
            ServletConfig servletConfig = servlet.getServletConfig();
            if (servletConfig != null) {
                value = servletConfig.getServletContext().getInitParameter(PARAM_TIBCO_ENABLE_WEBSERVER_AUTHENTICATION_LOGOUT);
            }
        } else {
            HttpSession session = ((HttpRequestCtx)ctx).getRequest().getSession(false);
            if (session != null) {
                value = session.getServletContext().getInitParameter(PARAM_TIBCO_ENABLE_WEBSERVER_AUTHENTICATION_LOGOUT);
            }
        }
        // An unset parameter means true. Boolean.valueOf accepts "true" in any letter case, and
        // every other string, including "yes", gives false.
        return value != null ? Boolean.valueOf(value).booleanValue() : true;
    }

    /**
     * @see com.tibco.pof.authorization.impl.AbstractAuthenticationPlugIn#create(java.lang.String, com.tibco.pof.authorization.Credential, com.tibco.pof.authorization.RequestContext)
     */
    @Override
    public AuthenticationContext create(String userName, Credential cred, RequestContext ctx) {
        // The credential is not used: the name is added to the mutable domain and wrapped in a
        // context for this request.
        return (AuthenticationContext)createAuthenticationContext(AuthorizationDomain.getMutableDomain().addUser(userName), ctx);
    }

    /**
     * @see com.tibco.pof.authorization.impl.AbstractAuthenticationPlugIn#logout(com.tibco.external.authplugin.RequestCtx)
     */
    @Override
    public void logout(RequestCtx ctx) {
        if((mWrapper != null) && !mWrapper.isInsideWrapper()) {
            mWrapper.logout(ctx);
        } else {
            // Logout goes through the same wrapper hand-off as verify before the session is
            // removed.
            if (!(ctx instanceof HttpRequestContext))
                throw new IllegalArgumentException("Must specify an HttpRequestContext");
            removeSession(ctx);
        }
    }

    /**
     * Create a new session object.
     * @param ctx the context
     */
    protected void createSession(RequestCtx ctx) {
        if (getLogger() != null) {
            getLogger()
                .debug("debugRole", getLogCategory(),
                       "Creating new session", null);
        }
        // getSession(true) returns the existing session if there is one, so the timeout below may
        // also be applied to a session that already existed.
        HttpSession session = ((HttpRequestCtx)ctx).getRequest().getSession(true);
        int timeoutMillis = mConfig.getIdleTimeout();
        // A zero or negative idle timeout leaves the container's default session timeout in place.
        if (timeoutMillis > 0) {
            int timeout;

            // Convert to seconds.
            if (timeoutMillis > 1000) {
                // Integer division truncates, so 90000 ms gives 90 s and 1500 ms gives 1 s. Values
                // up to 1000 ms go to the branch below and become 1 s, so the interval is never
                // zero, which the servlet API treats as no timeout.
                timeout = timeoutMillis / 1000;
            } else {
                // Round up to 1 second.
                timeout = 1;
            }
            if (getLogger() != null) {
                getLogger()
                    .debug("debugRole", getLogCategory(),
                           "Setting session timeout as (" + timeout + ") seconds.", null);
            }
            session.setMaxInactiveInterval(timeout);
        }
    }

    /**
     * Remove any session object from the context.
     * @param ctx the context.
     */
    protected void removeSession(RequestCtx ctx) {
        HttpSession session = ((HttpRequestCtx)ctx).getRequest().getSession(false);
        if (session != null) {
            if (getLogger() != null) {
                getLogger()
                    .debug("debugRole", getLogCategory(),
                           "Removing session", null);
            }
            // Invalidating the session drops all of its attributes, so a later verify finds that
            // the sign-in cookie no longer matches a session.
            session.invalidate();
        }
    }

    /**
     * @see com.tibco.pof.authorization.impl.AbstractAuthenticationPlugIn#createUserIfAuthenticated()
     */
    @Override
    public boolean createUserIfAuthenticated() {
        return true;
    }
}
