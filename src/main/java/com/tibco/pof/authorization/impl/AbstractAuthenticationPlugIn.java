package com.tibco.pof.authorization.impl;

import com.tibco.dd.authentication.AuthenticationConfiguration;
import com.tibco.external.authplugin.AuthenticationPlugInWrapper;
import com.tibco.external.authplugin.RequestCtx;
import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.AuthenticationPlugIn;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.RequestContext;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.authorization.User;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.log.Logger;
import com.tibco.sdk.tools.MTrace;
import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.client.AuditLogClient;
import com.tibco.security.audit.client.impl.DefaultAuditLogClient;

/**
 * AbstractAuthenticationPlugIn is the base implementation of the AuthenticationPlugIn interface.
 *
 * It keeps the AuthenticationConfiguration given to init(AuthenticationConfiguration)
 * and, if one is configured, delegates to a wrapper authentication plug-in.
 *
 * The AuthenticationPlugIn is conceived of in terms of these action sets.
 *
 *     Session Management
 *                 login(username, Credential, RequestContext) : AuthenticationContext
 *                 logout(RequestContext)
 *
 *         User Management
 *                 create(username, Credential, RequestContext) : AuthenticationContext
 *
 *         User "Look-up"
 *                 verify(RequestContext) : AuthenticationContext
 *
 */
public abstract class AbstractAuthenticationPlugIn
        implements AuthenticationPlugIn , com.tibco.external.authplugin.AuthenticationPlugIn
{
    /**
     * Category string returned by getLogCategory for plug-in log entries.
     */
    public static final String LOG_CATEGORY = "AuthenticationPlugIn";
    protected transient MTrace mLogger = null;
    protected transient AuthenticationConfiguration mConfig;
    protected transient AuthenticationPlugInWrapper mWrapper = null;

    // Section : lifecycle methods


    /**
     * This method is called by the AuthenticationHandler when it is initialized.
     * It is generally used to initialize the authentication provider that is
     * being wrapped with this authentication plugin.  It can also be  used to setup connections etc.
     * If the configuration names a wrapper plug-in class, that wrapper is loaded and initialized.
     *
     * If you overide this method be certain to call
     * <code>super.init(config);</code>
     * to initialize the AuthenticationConfiguration reference.
     *
     * @param config AuthenticationConfiguration defining the environment of this plugin
     */
    public void init(AuthenticationConfiguration config) {
        // The configuration must be set before the no-argument init runs, so subclasses can read
        // mConfig from it.
        mConfig = config;
        init();
        // A null or empty wrapper class name means no wrapper, so calls are not delegated.
        if (mConfig.getWrapperAuthenticationPlugInClassName() != null && mConfig.getWrapperAuthenticationPlugInClassName().length() > 0)
        {
            try
            {
                // The wrapper is loaded through the thread context class loader, not the domain's
                // loader.
                mWrapper = (AuthenticationPlugInWrapper)Thread.currentThread().getContextClassLoader().loadClass(mConfig.getWrapperAuthenticationPlugInClassName()).newInstance();
            }
            catch (IllegalAccessException x)
            {
                // Load and instantiation failures are rethrown unchecked, so init fails and no
                // wrapper is set.
                throw new RuntimeException(x);
            }
            catch (InstantiationException x)
            {
                throw new RuntimeException(x);
            }
            catch (ClassNotFoundException x)
            {
                throw new RuntimeException(x);
            }
            // The wrapper gets a back reference to this plug-in before its own init runs.
            mWrapper.setWrappedAuthenticationPlugin(this);
            mWrapper.init();
        }
    }


    /**
     * This version of init is here for convenience of derivers of this class who wish to not deal with the AuthenticationConfiguration object
     */
    public void init() {
    }

    /**
     * This method should be used by implementing methods to initialize a logger instance.
     * @param logger a logging facility
     */
    public void setLogger(MTrace logger) {
        mLogger = logger;
    }

    /**
     * This method may be used by implementing methods to initialize a logger instance.
     *
     * @return the MTrace logging facility
     */
    public MTrace getLogger() {
        return mLogger;
    }

    /**
     * Clean up anything that may need to be resolved at shutdown,
     * e.g. destroy the wrapper plug-in.
     */
    public void destroy() {
        // Without a wrapper, destroy does nothing here; subclasses add their own cleanup.
        if (mWrapper != null)
        {
            mWrapper.destroy();
        }
    }

    //MISC METHODS
    /**
     * @return the log category of this plug-in */
    protected String getLogCategory() {

        return LOG_CATEGORY;
    }

    /**
     * @param RequestContext the authentication request
     * @param Credential the credential to be used as authentication
     * @return a AuthenticationContext
     */
    public AuthenticationContext login(
            String username,
            Credential credential,
            RequestContext ctx)
            throws AuthenticationException {
        AuthenticationSubject subject;
        try
        {
            // The credential must be a RetrievableCredential; any other type causes a
            // ClassCastException, which is reported as POF-12108.
            subject = login(username,((RetrievableCredential)credential).getClearText(),ctx);
        }
        catch (AuthenticationException x)
        {
            // AuthenticationExceptions are rethrown as they are, so the more general
            // RuntimeException branch does not wrap them again.
            throw x;
        }
        catch (RuntimeException x)
        {
            // Other runtime failures become POF-12108 carrying the original message.
            throw new AuthenticationException(ctx,"POF-12108",new String[] {x.getMessage()});
        }
        // A null subject from the login means the login failed, and it is reported with no message
        // arguments.
        if (subject == null)
        {
            throw new AuthenticationException(ctx,"POF-12108",null);
        }
        return createAuthenticationContext(subject,ctx);
    }

    /**
     * Delegates to the wrapper plug-in when called from outside of it;
     * otherwise subclasses must implement this method.
     */
    public AuthenticationSubject login(String username, char[] password, RequestCtx ctx)
    {
        // When no call is already running inside the wrapper, the call is sent to the wrapper; the
        // wrapper calls back in here with isInsideWrapper true, which reaches the exception below
        // unless a subclass overrides this method.
        if (mWrapper != null && !mWrapper.isInsideWrapper())
        {
            return mWrapper.login(username, password, ctx);
        }
        // Without a wrapper, a subclass must override this login, or every login fails here.
        throw new UnsupportedOperationException();
    }

    /**
     * Logout the user of the given RequestContext.
     *
     * @param ctx the authentication request
     */
    public void logout(RequestContext ctx)
    {
        try
        {
            // The RequestContext is cast to RequestCtx, so it must also implement that interface.
            logout((RequestCtx)ctx);
            return;
        }
        catch (AuthenticationException x)
        {
            throw x;
        }
        catch (RuntimeException x)
        {
            throw new AuthenticationException(ctx,"POF-12108",new String[] {x.getMessage()});
        }
    }

    /**
     * Verifies the given RequestContext.
     *
     * @param ctx the authentication request
     * @return an instance of AuthenticationContext
     */
    public AuthenticationContext verify(RequestContext ctx)
    {
        // A null result from verify gives an unauthenticated UserContext through
        // createAuthenticationContext.
        return createAuthenticationContext(verify((RequestCtx)ctx), ctx);
    }

    /**
     * Creates a User with the given username and credential
     *
     * @param username String identifying the user in this repository
     * @param credential Credential capabile of validating the given username
     * @param RequestContext the authentication request
     * @return an instance of AuthenticationContext
     */
    public AuthenticationContext create(
            String username, Credential credential, RequestContext ctx) {
        // The user is added to the mutable domain before the credential check, so a user is
        // created even when the credential is null.
        User u = AuthorizationDomain.getMutableDomain().addUser(username);
        if (credential!=null) {
            // user source 1 is a local user
            if (u.getUserSource()==User.USER_SOURCE_LOCAL)
            {
                u.getCredentials().add(credential);
            }
        }
        // A null credential reaches the cast in login and fails there with POF-12108.
        return login(u.getName(),credential,ctx);
    }

    // Section : AuthenticationSubject factory methods
    // Section : AuthenticationContext factory methods

    /**
     * Constructs and returns a new or existing instance
     * of an AuthenticationContext implementation from the
     * given RequestContext.
     *
     * @param RequestContext an authentication request
     * @return an instance of AuthenticationContext implementation.
     */
    protected AuthenticationSubject createAuthenticationContext(RequestCtx ctx) {
        // A null username gives an unauthenticated context.
        return new UserContext((String)null,(RequestContext)ctx,this);
    }

    /**
     * Constructs and returns a new or existing instance
     * of an AuthenticationContext implementation from the
     * given RequestContext.
     *
     * @param User the already verified user
     * @param RequestContext an authentication request
     * @return an instance of AuthenticationContext implementation.
     */
    protected AuthenticationSubject createAuthenticationContext(User user,RequestCtx ctx) {
        return new UserContext(user,(RequestContext)ctx,this);
    }

    /**
     * Constructs and returns a new or existing instance
     * of an AuthenticationContext implementation from the
     * given RequestContext.
     *
     * @param String the authentication username
     * @param RequestContext an authentication request
     * @return an instance of AuthenticationContext implementation.
     */
    protected AuthenticationSubject createAuthenticationContext(String username,RequestCtx ctx) {
        return new UserContext(username, (RequestContext)ctx, this);
    }

    /**
     * Constructs and returns a new or existing instance
     * of an AuthenticationContext implementation from the
     * given RequestContext.
     *
     * @param String the authentication username
     * @param Credential the authentication credential
     * @param RequestContext an authentication request
     * @return an instance of AuthenticationContext implementation.
     */
    protected AuthenticationSubject createAuthenticationContext(String username,RetrievableCredential credential,RequestCtx ctx) {
        return new UserContext(username, credential, (RequestContext)ctx, this);
    }

    /**
     * Constructs and returns a new or existing instance
     * of an AuthenticationSubject implementation from the
     * given RequestContext.
     *
     * @param String the authentication username
     * @param Credential the authentication credential
     * @param RequestContext an authentication request
     * @return an instance of AuthenticationContext implementation.
     */
    protected AuthenticationSubject createAuthenticationContext(User user,RetrievableCredential credential,RequestCtx ctx) {
        return new UserContext(user, credential, (RequestContext)ctx, this);
    }

    /**
     * Constructs and returns a new or existing instance
     * of an AuthenticationContext implementation from the
     * given AuthenticationContext.
     *
     * @param AuthenticationContext
     * @param RequestContext an authentication request
     * @return an instance of AuthenticationContext implementation.
     */
    protected AuthenticationContext createAuthenticationContext(AuthenticationSubject subject,RequestCtx ctx) {
        // A null subject gives an unauthenticated context built from the request.
        if (subject == null)
            return (AuthenticationContext)createAuthenticationContext(ctx);
        // A subject that is already an AuthenticationContext is returned unchanged.
        if (subject instanceof AuthenticationContext)
            return (AuthenticationContext)subject;
        if (subject.isAuthenticated())
        {
            // A subject without a password still gets an authenticated context, with a null
            // credential.
            char[] password = subject.getPassword();
            Credential credential = null;
            if (password != null)
            {
                credential = new PasswordCredential(password);
            }
            final AuthenticationContext authenticationContext = (AuthenticationContext)createAuthenticationContext(subject.getUsername(),(RetrievableCredential)credential,ctx);
            return authenticationContext;
        }
        // A subject that is not authenticated also gives an unauthenticated context.
        return (AuthenticationContext)createAuthenticationContext(ctx);
    }

    public boolean createUserIfAuthenticated()
    {
        return false;
    }


    protected RetrievableCredential getVerifyCredentialInstance()
    {
        return new PasswordCredential();
    }

    /**
     * Returns null
     * @param ctx the RequestContext to be used to extract the verification Credential
     * @return null
     */
    public RetrievableCredential getVerifyCredential(RequestContext ctx) {
        return null;
    }


    public static String getDomainUserName(String name)
            throws AuthenticationException {

        // A null name is returned as null without checking the domain.
        if (name == null) {
            return null;
        }

        String domain = null;
        if (AuthorizationDomain.instance().isUsingNetBIOSDomainBasedNames()) {
            domain = AuthorizationDomain.getNetBIOSDomainName(name);

            if (domain == null) {
                //
                // ensure if the name is a user belonging to domainless namespace,
                // then corpuser name is used.
                //
                String testName = AbstractCorpUser.toPofUserName(name);
                // The user is looked up by its POF name to tell local users from others when the
                // name has no domain.
                User u = (User)AuthorizationDomain.instance().getChildByName(User.class, testName);
                if (u != null) {
                    int source = u.getUserSource();
                    // user source 0 is not yet known
                    if (source == User.USER_SOURCE_UNDEFINED) {
                         // Source 0 is worked out now so that local users are still found.
                         source = UserImpl.computeUserSource(u);
                    }

                    // user source 1 is a local user
                    if (source == User.USER_SOURCE_LOCAL) {
                         return name;
                    }
                }

                // if domain is null then it should come
                // from some system property.
                try {
                    // With no domain in the name, the domain comes from a system property; if it
                    // is unset or unreadable, POF-12118 is thrown.
                    domain = System.getProperty("NETBIOS_DOMAIN_NAME_FOR_TESTING");
                    // may throw SecurityException
                } catch (Exception e) {
                    //note the null value in the domain
                }
                if (domain == null) {
                    throw new AuthenticationException("POF-12118", new String[]{});
                }
            }

            if (domain != null) {
                // The domain is always set at this point; for example, "CORP\\jdoe" gives
                // "corp\\jdoe".
                domain = domain.toLowerCase();
            }
            return domain + '\\' +
                   AuthorizationDomain.getNameWithoutNetBIOSDomain(name)  ;
        }

        // without domain based names, strip any "domain\" or "domain/" prefix
        String userName = name;
        // Only the part after the first backslash is kept, then the part after the first slash:
        // "a\\b/c" gives "c".
        int backslashIndex = userName.indexOf('\\');
        if (backslashIndex != -1) {
            userName = userName.substring(backslashIndex + 1);
        }
        int slashIndex = userName.indexOf('/');
        if (slashIndex != -1) {
            userName = userName.substring(slashIndex + 1);
        }
        return userName;
    }

    /**
     *
     * @param message
     */
    protected void logAuthFailure(String message) {

        try {
            AuditLogClient auditLogClient = null;
            // An audit entry is written only once the log server is initialized; otherwise the
            // failure is not recorded.
            if (DefaultAuditLogClient.isLogServerInitialized()) {
                auditLogClient = DefaultAuditLogClient.getDefaulClient();
            }
            if (auditLogClient != null) {
                auditLogClient.logAuthenticationEvent(
                        EntityStoreManager.getAuditLogComponent(),
                        message,
                        false,
                        null);
            }
        }
        catch (AuditSecurityException e) {
            // Audit errors are logged at debug level and do not stop the caller.
            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e),null);
        }
    }

}
