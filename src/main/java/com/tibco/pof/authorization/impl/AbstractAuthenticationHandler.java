package com.tibco.pof.authorization.impl;

import com.tibco.dd.authentication.AuthenticationConfiguration;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.AuthenticationHandler;
import com.tibco.pof.authorization.AuthenticationPlugIn;
import com.tibco.pof.authorization.RequestContext;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.entity.AbstractEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.log.Logger;

/**
 * The base implementation of the AuthenticationHandler class.
 * <p/>
 * An AuthenticationHandler's getAuthenticationPlugIn method provides the default
 * implementation for a UserCredentials'  authentication process.
 * It uses the AuthenticaitonPlugIn referenced by the class name of the
 * class which implements the AuthenticationPlugIn interface. It returns the plug-in instance
 * after it loads and instantiates the designated class. Customized AuthenticationHandler implementations may
 * return custom plug-in implementations.
 * <p/>
 */
public abstract class AbstractAuthenticationHandler extends AbstractEntity
        implements AuthenticationHandler {

    //PARAMETERS
    protected String mUserImplementation = null;

    /**
     * The class name of AuthenticationPlugIn implementation which serves to
     * authenticate user credentials. This is achieved by invoking the method
     * AuthenticationPlugIn.verify(RequestContext).
     */
    protected String mAuthenticationPlugInClassName = null;

    //dynamic reference to AuthenticationPlugIn for performance
    protected transient AuthenticationPlugIn mAuthenticationPlugIn = null;

    /**
     * The class name of the VerifyCredential implementation which is used as the
     * default when verifying a RequestContext.
     * <p/>
     */
    protected String mVerifyCredentialClassName = "com.tibco.pof.authorization.PasswordCredential";

    //METHODS

    /**
     * @return <CODE>AuthenticationHandler.class</CODE> for all instances
     */
    public final Class getEntityType() {
        // Every subclass reports the interface type, so the entity store files all handlers under
        // one type whatever the concrete class.
        return AuthenticationHandler.class;
    }


    /**
     * To add this entity to the global entity store , there must exist a parent
     * DeploymentConfiguration.
     * <p/>
     *
     * @param parent
     * @throws EntityInvalidSyntaxException
     * @throws EntityLockedException
     */
    public void onStore(Entity parent)
            throws EntityInvalidSyntaxException, EntityLockedException {

        // The superclass runs first so the parent is linked before the checks below read
        // getEntityStoreParent.
        super.onStore(parent);
        // A handler with no parent is rejected; the message names the domain as the missing parent
        // type.
        if (getEntityStoreParent() == null) {
            throw new EntityInvalidSyntaxException(
                    getDomain().getDefaultAuthenticationContext().getLocale(),
                    "POF-12035",
                    new String[]{AuthenticationHandler.class.getName(), DeploymentConfiguration.class.getName(), EntityDomain.class.getName()});
        }
        // Only a DeploymentConfiguration may own a handler; any other parent type is named in the
        // error.
        if (getEntityStoreParent().getEntityType() != DeploymentConfiguration.class) {
            throw new EntityInvalidSyntaxException(
                    getDomain().getDefaultAuthenticationContext().getLocale(),
                    "POF-12035",
                    new String[]{AuthenticationHandler.class.getName(), DeploymentConfiguration.class.getName(), getEntityStoreParent().getEntityType().getName()});
        }
        // The class the subclass reports is checked here so a wrong type fails at store time
        // rather than when a request arrives.
        if (!RequestContext.class.isAssignableFrom(getRequestContextImplementation())) {
            throw new IllegalArgumentException("The class returned from getRequestContextImplementation must implement the RequestContext interface.");
        }
        // The duplicate check comes last, after the parent and type checks have passed.
        detectDuplicate(parent);
    }


    //
    // Section:  AuthenticationPlugIn methods
    //
    /**
     * Attempts to verify a RequestContext's security
     * metadata.  If successful, then the RequestContext has been
     * authenticated.
     *
     * @return a AuthenticationContext representing a user if a RequestContext
     *         can be verified, or an unauthenticated UserContext for the
     *         RequestContext if the plug-in fails.
     */
    public AuthenticationContext verify(RequestContext ctx) {
        // Any failure, including a plug-in class that cannot be loaded, ends as an unauthenticated
        // UserContext instead of an exception.
        try {
            return getAuthenticationPlugIn().verify(ctx);
        }
        catch (Exception x) {
            // The stack trace is logged only at debug level, so verification failures are quiet by
            // default.
            getLogger().debug("errorRole", null, Logger.getExceptionStackTrace(x), null);
            return new UserContext(ctx);
        }
    }

    /**
     * Logout the User for the invironment represented by the RequestContext
     *
     * @param ctx
     * @throws AuthenticationException
     */
    public void logout(RequestContext ctx)
            throws AuthenticationException {
        try {
            // Errors from the plug-in's logout are logged and swallowed, so callers never see an
            // AuthenticationException from this path.
            getAuthenticationPlugIn().logout(ctx);
        }
        catch (Exception x) {
            getLogger().debug("errorRole", null, Logger.getExceptionStackTrace(x), null);
        }
    }

    /**
     * @return the clazz implementing the User */
    public String getUserImplementation() {
        return mUserImplementation;
    }

    public void setUserImplementation(String clazz) {
        // The entity is marked before the field changes so the new value is stored.
        markForStorage();
        mUserImplementation = clazz;
    }


    /**
     * @return a java fully qualified class name for a class that implements the AuthenticationPlugIn interface.
     */
    public String getAuthenticationPlugInClassName() {
        return mAuthenticationPlugInClassName;
    }

    /**
     * Set the java class name of a class that
     * implements the AuthenticationPlugIn interface.
     */
    public void setAuthenticationPlugInClassName(String className) {
        // The entity is marked before the field changes so the new value is stored, and the cached
        // plug-in is destroyed and cleared so the next use loads the new class.
        markForStorage();
        mAuthenticationPlugInClassName = className;
        synchronized (this) {
            if (mAuthenticationPlugIn != null) {
                mAuthenticationPlugIn.destroy();
                mAuthenticationPlugIn = null;
            }
        }
    }

    /**
     * Returns the AuthenticationPlugIn, loading, instantiating and initializing the
     * configured class through the domain's class loader on first use.
     * If you have created a custom plug-in implementation, implement this
     * method to return your own instance.
     *
     * @returns an AuthenticationPlugIn
     */
    public synchronized AuthenticationPlugIn getAuthenticationPlugIn()
            throws ClassNotFoundException,
            InstantiationException,
            IllegalAccessException {

        // The plug-in is created once and cached; synchronized keeps two threads from making two
        // instances.
        if (mAuthenticationPlugIn == null) {
            // The domain's class loader is used, so the plug-in class must be visible to it; a
            // null class name fails in loadClass.
            ClassLoader cl = getDomain().getClassLoader();
            AuthenticationPlugIn plugIn =
                    (AuthenticationPlugIn) cl.loadClass(mAuthenticationPlugInClassName).newInstance();
            plugIn.init(getAuthenticationConfiguration());
            mAuthenticationPlugIn = plugIn;
        }
        return mAuthenticationPlugIn;
    }

    /**
     * @return the configuration the plug-in is initialized with, made from this handler's settings
     */
    protected abstract AuthenticationConfiguration getAuthenticationConfiguration();

    /**
     * The cached plug-in is destroyed when this handler is finalized, and the field is cleared so
     * destroy runs once.
     */
    protected void finalize() {
        if (mAuthenticationPlugIn != null) {
            mAuthenticationPlugIn.destroy();
            mAuthenticationPlugIn = null;
        }
    }


    /**
     * Set the VerifyCredential class to be used as the default when
     * using the verify(RequestContext ctx) method of the plug-in
     *
     * @param string
     * @see #verify(RequestContext)
     */
    public void setVerifyCredentialClassName(String string) {
        // The entity is marked before the field changes so the new value is stored.
        this.markForStorage();
        mVerifyCredentialClassName = string;
    }


    public String getVerifyCredentialClassName() {
        return mVerifyCredentialClassName;
    }
}
