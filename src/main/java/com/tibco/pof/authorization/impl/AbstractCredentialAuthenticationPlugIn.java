package com.tibco.pof.authorization.impl;

import com.tibco.dd.authentication.AbstractCredentialAuthenticationConfiguration;
import com.tibco.external.authplugin.RequestCtx;
import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.AuthenticationPlugIn;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CookieCredential;
import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.RequestContext;
import com.tibco.pof.authorization.SharedSecretCredential;
import com.tibco.pof.authorization.User;
import com.tibco.pof.entity.EntityNotFoundException;

/**
 * This class provides a default implementation for generic,
 * password-like credential based authentication plugins.
 */
public abstract class AbstractCredentialAuthenticationPlugIn extends AbstractAuthenticationPlugIn
                      implements AuthenticationPlugIn
{
  protected String  mAlgorithm = "SHA-256";

  /** Creates the session for an authenticated user. */
  protected abstract void createSession(
                           String pDomainUserName,
                           Credential pCredential,
                           RequestContext pCtx);

  /** Validates that the credential is correct for the specified user. */
  protected void validateCredential(
                   String         pExternalUserName,
                   Credential     pCredential,
                   RequestContext pCtx)
            throws AuthenticationException
  {
    // Unknown users, missing users and a wrong credential all give the same POF-12004 error, so
    // the caller cannot tell which check failed.
    String lDomainUserName = getDomainUserName(pExternalUserName);

    if (!AuthorizationDomain.instance().isValidUser(lDomainUserName))
    {
      logAuthFailure(lDomainUserName);
      throw new AuthenticationException(pCtx, "POF-12004", new Object[] {lDomainUserName});
    }

    User lUser = null;

    try
    {
      lUser = AuthorizationDomain.instance().getUserByName(lDomainUserName);
    }
    catch (EntityNotFoundException lEx) {}
    if (null == lUser)
    {
      logAuthFailure(lDomainUserName);
      throw new AuthenticationException(pCtx, "POF-12004", new Object[] {lDomainUserName});
    }

    try
    {
      if (!lUser.matchCredential(pCredential))
      {
        logAuthFailure(lDomainUserName);
        throw new AuthenticationException(pCtx, "POF-12004", new Object[] {lDomainUserName});
      }
    }
    catch (AuthenticationException lEACEx)
    {
      logAuthFailure(lDomainUserName);
      throw lEACEx;
    }
  }

  /**
    * Validates the supplied user name and password, creates the session
    * and returns the authentication context for the user.
    *
    * @param pExternalUserName the external user name
    * @param pPassword the password portion of the login credential
    * @param pCtx the initial user context information associated with the
    *             request
    *
    * @return the authentication context of the authenticated user.
    */
  public AuthenticationSubject login(
                                 String pExternalUserName,
                                 char[] pPassword,
                                 RequestCtx pCtx)
  {
    // A wrapper configured from outside is handed the call; when the call is already inside the
    // wrapper, it falls through to the local check to avoid endless recursion.
    if (null != mWrapper && !mWrapper.isInsideWrapper())
      return mWrapper.login(pExternalUserName, pPassword, pCtx);
    PasswordCredential lCredential = new PasswordCredential(pPassword);

    // The credential is validated before any session is created, so a failed login never opens a
    // session.
    validateCredential(pExternalUserName, lCredential, (RequestContext)pCtx);

    String lDomainUserName = null;

    lDomainUserName = getDomainUserName(pExternalUserName);
    createSession(lDomainUserName, lCredential, (RequestContext)pCtx);
    return createAuthenticationContext(lDomainUserName, (RequestContext)pCtx);
  }

  /**
    * Creates an empty credential object: a password credential if passwords
    * are required in clear text, otherwise a cookie credential using
    * <code>mAlgorithm</code>.
    *
    * @return an empty credential object.
    */
  public SharedSecretCredential getCredential()
  {
    AbstractSharedSecretCredential lCred = null;

    // mConfig must be an AbstractCredentialAuthenticationConfiguration, otherwise the cast throws
    // ClassCastException.
    if (((AbstractCredentialAuthenticationConfiguration)mConfig).getRequirePasswordsInClearText())
    {
       lCred = new PasswordCredential();
    }
    else
    {
       // A cookie credential uses the hashing algorithm of this plugin, which is "SHA-256" unless a
       // subclass changes it.
       lCred = new CookieCredential();
       ((CookieCredential)lCred).setAlgorithm(mAlgorithm);
    }
    return lCred;
  }

}
