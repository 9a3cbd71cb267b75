package com.tibco.pof.authorization;

import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.http.HttpRequestContext;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.impl.InternalMutableDomain;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Identity used for accessing user identity information during the authentication and authorization process.
 * <p/>
 * It carries a user name or user, an optional credential, and optionally a request context and an authentication plug-in
 * used to retrieve the credential and to create users.
 *
 *
 */

public class UserContext extends AuthenticationSubject implements AuthenticationContext {

    /**
     * The category under which this class writes debug log entries.
     */
    public static final String LOG_CATEGORY = "AuthenticationContext";

    /**
     * This is the single credential used for matching. When a user has several retrievable
     * credentials, the last one found wins.
     */
    protected RetrievableCredential m_credential = null;

    protected User m_user = null;

    protected String m_userName = null;

    protected RequestContext mRequestContext;
    protected AuthenticationPlugIn mAuthenticationPlugIn;
    protected static Locale sDefLocale = Locale.getDefault();

    /**
     * Not read or written by any code in this class.
     */
    protected boolean m_userUpgradeChecked = false;
    /**
     * Remembers that the user has already been authenticated.
     */
    protected boolean m_isAuthenticated = false;
    /**
     * Creates a context bound only to a request context.
     *
     * @param requestContext the request context
     */
    public UserContext(RequestContext requestContext) {
        this.mRequestContext = requestContext;
    }

    /**
     * Carries an instantiated user put into the authentication and authorization subject context.
     *
     * @param user a user object to be associated with this context
     */
    public UserContext(User user) {
        this(user, false);
    }

    /**
     * Carries an instantiated user put into the authentication and authorization subject context.
     *
     * @param user a user object to be associated with this context
     * @param authenticated whether the user is already authenticated
     */
    public UserContext(User user, boolean authenticated) {
        // The user name is trimmed, so it may differ from the user's stored name in surrounding
        // blanks. A null user fails here with NullPointerException.
        this(user.getName());
        m_user = user;
        // Only RetrievableCredential instances are kept, because later steps need their clear
        // text.
        for (Iterator iter = user.getCredentials().iterator(); iter.hasNext();) {
            Credential credential = (Credential) iter.next();
            if (credential instanceof RetrievableCredential) {
                m_credential = (RetrievableCredential) credential;
            }
        }
        m_isAuthenticated = authenticated;
    }


    /**
     * A user ID only context. This does not have a password associated.
     */
    public UserContext(String userName) {
        // A null name stays null, and getUser then finds nothing to look up. Trimming means " bob
        // " and "bob" resolve to the same user.
        if (userName == null) {
            m_userName = null;
        } else {
            // remove leading and trailing blanks
            m_userName = userName.trim();
        }
    }


    /**
     * Create an authentication subject context using a user name and a credential.
     *
     * @param userName   The user name
     * @param credential objects representing credentials
     */
    public UserContext(String userName, RetrievableCredential credential) throws AuthenticationException {
        this(userName);
        m_credential = credential;
    }

    /**
     * Create an authentication subject context using a user name and a password.
     *
     * @param userName The user name
     * @param password The password as a decrypted character array
     */
    public UserContext(String userName, char[] password) throws AuthenticationException {
        this(userName, new PasswordCredential(password));
    }

    public UserContext(String userName, Credential credential) throws AuthenticationException {
        this(userName);
        // Throws ClassCastException unless the credential is a RetrievableCredential.
        m_credential = (RetrievableCredential) credential;
    }

    /**
     * This constructor enables providing a credential as well plug in and request context to retrieve
     * a user from different sources.
     *
     * @param userName
     * @param credential
     * @param requestContext
     * @param authenticationPlugIn
     * @throws AuthenticationException
     */
    public UserContext(String userName, RetrievableCredential credential, RequestContext requestContext,
                       AuthenticationPlugIn authenticationPlugIn)
            throws AuthenticationException {
        this(userName);
        mAuthenticationPlugIn = authenticationPlugIn;
        m_credential = credential;
        mRequestContext = requestContext;
    }

    /**
     * This constructor enables providing a credential as well plug in and request context to retrieve
     * a user from different sources.
     *
     * @param user
     * @param credential
     * @param requestContext
     * @param authenticationPlugIn
     * @throws AuthenticationException
     */
    public UserContext(User user, RetrievableCredential credential, RequestContext requestContext,
                       AuthenticationPlugIn authenticationPlugIn)
            throws AuthenticationException {
        this(user);
        mAuthenticationPlugIn = authenticationPlugIn;
        m_credential = credential;
        mRequestContext = requestContext;
    }

    /**
     * Creates a context for the given user bound to an HTTP request.
     *
     * @param user
     * @param httpServletRequest
     * @param servlet
     */
    public UserContext(User user, HttpServletRequest httpServletRequest, HttpServlet servlet) throws AuthenticationException {
        // The request context passed to this() is immediately replaced by an equal new one, so the
        // two instances are never the same object.
        this(user, null, new HttpRequestContext(httpServletRequest, null, servlet), null);
        mRequestContext = new HttpRequestContext(httpServletRequest, null, servlet);

    }

    /**
     * Create an authentication subject context using a context to retrieve a user credential and a plug in to authenticate.
     *
     * @param userName
     * @param requestContext
     * @param authenticationPlugIn
     * @throws AuthenticationException
     */
    public UserContext(String userName, RequestContext requestContext,
                       AuthenticationPlugIn authenticationPlugIn)
            throws AuthenticationException {
        this(userName);
        this.mRequestContext = requestContext;
        mAuthenticationPlugIn = authenticationPlugIn;
    }

    /**
     * Create an authentication subject context for a user using a request context and a plug in to authenticate.
     *
     * @param user
     * @param requestContext
     * @param authenticationPlugIn
     * @throws AuthenticationException
     */
    public UserContext(User user, RequestContext requestContext,
                       AuthenticationPlugIn authenticationPlugIn)
            throws AuthenticationException {
        this(user, null, requestContext, authenticationPlugIn);
    }

    /**
     * Tells whether this subject has been authenticated (which means it matches the credential or the credential has
     * been verified by an authentication plug-in).
     *
     * @return <b>true</b> if this subject has been authenticated or validated, else <b>false</b>
     */
    @Override
    public boolean isAuthenticated() throws ServerNotAvailableException {
        // Without a plug-in, authentication needs either the constructor flag or a credential that
        // matches the stored user.
        if (mAuthenticationPlugIn == null) {
            if (m_isAuthenticated) {
                return true;
            }
            if (m_credential != null) {
                User user = getUser();
                if (user == null) {
                    return false;
                }
                if (!user.matchCredential(m_credential)) {
                    Logger.getLogger().trace("POF-12004", null, new Object[]{getUserName()});
                    return false;
                }
                return true;
            }
            // Having a user but no credential and no flag does not count as authenticated.
            return false;
        }
        // With a plug-in present, any non-empty user name counts as authenticated. Verification is
        // left to the plug-in, and the credential is not checked here.
        return getUserName() != null && getUserName().length() != 0;
    }

    /**
     * Returns the credential presented to the domain for verification.
     *
     * @return The credential
     */
    @Override
    public RetrievableCredential getCredential() {
        // The credential is fetched from the plug-in lazily and cached. A null result is refetched
        // on the next call.
        if (m_credential == null && mAuthenticationPlugIn != null && mRequestContext != null) {
            m_credential = mAuthenticationPlugIn.getVerifyCredential(mRequestContext);
        }
        return m_credential;
    }

    /**
     * Returns the user in this authentication context.
     *
     * @return User
     * @throws AuthenticationException The user cannot be found or created
     */
    @Override
    public User getUser() throws AuthenticationException, ServerNotAvailableException {

        // The lookup happens only once: after success, m_user is cached and the domain is not
        // consulted again.
        if (m_user == null && null!=getUserName() ) {

            AuthDomain domain = AuthorizationDomain.instance();
            try {
                m_user = domain.getUserByName(
                        getUserName());
            } catch (EntityNotFoundException notFound) {

                // An unknown user may be created only when a plug-in exists and allows creation on
                // authentication. Otherwise the lookup fails with POF-12048.
                if (!(getAuthenticationPlugIn() != null && getAuthenticationPlugIn().createUserIfAuthenticated())) {
                    throw new AuthenticationException(getRequestContext(),
                            "POF-12048",
                            new Object[]{getUserName()});
                }
                // create the user through the authentication plug-in
                m_user = getAuthenticationPlugIn().create(getUserName(),
                        getCredential(),
                        getRequestContext()).getUser();

                MutableAuthDomain domainRW = (MutableAuthDomain) m_user.getDomain();
                try {
                    ((InternalMutableDomain)domainRW).getEntityTransaction().setDisableNotification(true);
                    domainRW.commit();
                    Logger.getLogger().trace("POF-12049", null, new Object[]{getUserName()});
                } catch (EntityInvalidSyntaxException e) {
                    Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null);
                } finally {
                    // The user's mutable domain is destroyed whether or not the commit succeeds.
                    domainRW.destroy();
                }


            }

        }
        // Also reached when the user name is null, which gives POF-12004 with a null argument.
        if (m_user == null) {
            throw new AuthenticationException(getRequestContext(), "POF-12004", new Object[]{getUserName()});
        }
        return m_user;
    }

    /**
     * Returns the user name.
     *
     * @return The user name
     */
    @Override
    public String getUserName() {
        return m_userName;
    }

    @Override
    public String getUsername() {
        return getUserName();
    }

    /**
     * Returns the clear text password of the credential, if any.
     *
     * @return The user password
     */
    @Override
    public char[] getPassword() {
        RetrievableCredential lCredential = getCredential();
        char[] password = null;
        // The instanceof test only screens out null, since the declared type is already
        // RetrievableCredential.
        if (lCredential instanceof RetrievableCredential) {
            RetrievableCredential credential = lCredential;
            password = credential.getClearText();
        }
        return password;
    }

    public HttpServletRequest getRequest() {
        if (mRequestContext != null && mRequestContext instanceof HttpRequestContext) {
            return ((HttpRequestContext) mRequestContext).getRequest();
        }
        return null;
    }

    public HttpServlet getServlet() {
        if (mRequestContext != null && mRequestContext instanceof HttpRequestContext) {
            return ((HttpRequestContext) mRequestContext).getServlet();
        }
        return null;
    }

    /**
     * The locale is chosen in order: the authenticated user's locale, then the first request
     * locale, then the JVM default captured when the class was loaded.
     */
    @Override
    public Locale getLocale() throws ServerNotAvailableException  {
        User user = null;
        try {
            if (isAuthenticated()) {
                user = getUser();
            }
        } catch (Throwable t) {
        }

        if (user != null) {
            Locale loc = user.getLocale();
            if (loc != null) {
                return loc;
            }
        }

        if (mRequestContext != null) {
            List locales = mRequestContext.getLocales();
            if (locales != null && locales.size() > 0) {
                return (Locale) locales.get(0);
            }
        }
        return sDefLocale;
    }

    public RequestContext getRequestContext() {
        return mRequestContext;
    }

    public AuthenticationPlugIn getAuthenticationPlugIn() {
        return mAuthenticationPlugIn;
    }


}
