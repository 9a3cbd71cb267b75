package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.CredentialHandler;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.RequestContext;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.authorization.SharedSecretCredential;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.log.Logger;

/**
 * This class provides a default implementation for generic,
 * password-like credential based authentication handlers.
 */
public abstract class AbstractCredentialAuthenticationHandler extends AbstractAuthenticationHandler
                   implements CredentialHandler
{
  protected long    mExpiredInterval = 0;
  protected long    mRemoveableInterval = 0;
  protected boolean mRequirePasswordsInClearText = true;

  public long getExpiredInterval()
  {
    return mExpiredInterval;
  }

  public void setExpiredInterval(long pInterval)
  {
    // Each setter marks the handler for storage before changing the value, so the change gets
    // persisted.
    markForStorage();
    mExpiredInterval = pInterval;
  }

  public long getRemoveableInterval()
  {
    return mRemoveableInterval;
  }

  public void setRemoveableInterval(long pInterval)
  {
    markForStorage();
    mRemoveableInterval = pInterval;
  }
  
  /**
   * Use the appropriate plugin to create the authentication context, or
   * return a plain user context if the plugin fails.
   */
  public AuthenticationContext create(String pExternalUserName, RetrievableCredential pCredential, RequestContext pCtx)
  {
    try
    {
      // Any failure from the plugin is logged at debug level and swallowed; the caller then
      // receives a plain, unauthenticated user context instead.
      return getAuthenticationPlugIn().create(pExternalUserName, pCredential, pCtx);
    }
    catch (Exception lEx)
    {
      getLogger().debug("errorRole", null,
                     Logger.getExceptionStackTrace(lEx), null);
    }
    return new UserContext(pCtx);
  }  
  
  /**
   * Use the appropriate plugin to verify the user credentials and then create
   * the authenticated user context.
   */
  public AuthenticationContext login(String pExternalUserName, RetrievableCredential pLoginCredential, RequestContext pCtx)
         throws AuthenticationException
  {
     try
     {
       return getAuthenticationPlugIn().login(pExternalUserName, pLoginCredential, pCtx);
     }
     catch (Exception lEx)
     {
       // Authentication failures are passed on unchanged. Any other exception is logged and turned
       // into the same POF-12004 error that a bad login gives.
       if (lEx instanceof AuthenticationException)
         throw (AuthenticationException)lEx;
       getLogger().debug("errorRole", null,
                      Logger.getExceptionStackTrace(lEx), null);
       throw new AuthenticationException(pCtx, "POF-12004", new Object[] {pExternalUserName});
     }
  }
  
  /**
   * For credential based login an empty password credential is used.
   */   
  public RetrievableCredential getLoginCredential()
  {
    return new PasswordCredential();
  }
  
  public SharedSecretCredential getCredential()
  {
    return new PasswordCredential();
  }

  public boolean getRequirePasswordsInClearText()
  {
    return mRequirePasswordsInClearText;
  }
  
  public void setRequirePasswordsInClearText(boolean pVal)
  {
    markForStorage();
    mRequirePasswordsInClearText = pVal;
  }
}
