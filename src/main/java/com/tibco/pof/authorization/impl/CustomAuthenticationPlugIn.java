/*
 * Adapts an authentication plug-in class named in the configuration to this framework's credential
 * plug-in base. init loads that class through the thread's context class loader, instantiates it
 * and calls its init. login, logout and verify go through mWrapper when one is set and the call is
 * not already inside it; otherwise they go straight to the loaded plug-in. create adds the user to
 * the mutable authorization domain and builds an authentication context for that user.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.dd.authentication.AuthenticationConfiguration;
import com.tibco.dd.authentication.CustomAuthenticationConfiguration;
import com.tibco.external.authplugin.AuthenticationPlugIn;
import com.tibco.external.authplugin.RequestCtx;
import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.RequestContext;

public class CustomAuthenticationPlugIn extends AbstractCredentialAuthenticationPlugIn {

  /**
   * Set only by init; calls that reach it before init has run fail with a NullPointerException.
   */
  private transient AuthenticationPlugIn delegatePlugIn;

  @Override
  protected void createSession(String username, Credential credential, RequestContext requestContext) {
    // Sessions are never created directly by this plug-in.
    throw new UnsupportedOperationException();
  }

  @Override
  public void init(AuthenticationConfiguration config) {
    super.init(config);

    // The configuration must be a CustomAuthenticationConfiguration, otherwise the cast throws
    // ClassCastException.
    CustomAuthenticationConfiguration cac = (CustomAuthenticationConfiguration) config;

    String customAuthPlugInClassName = cac.getCustomAuthenticationPlugInClassName();
    if (customAuthPlugInClassName == null) {
      throw new RuntimeException("Missing custom AuthenticationPlugIn implementation class name");
    }

    // load class
    Class customAuthPlugInClass;
    try {
      customAuthPlugInClass = Thread.currentThread().getContextClassLoader().loadClass(customAuthPlugInClassName);

      // Class.newInstance needs an accessible no-argument constructor; each failure below is
      // rethrown unchecked.
      delegatePlugIn = (AuthenticationPlugIn) customAuthPlugInClass.newInstance();

      delegatePlugIn.init();
    }
    catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    catch (InstantiationException e) {
      throw new RuntimeException(e);
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public AuthenticationSubject login(String userName, char[] password, RequestCtx requestContext) {
    // Only calls made inside the wrapper, or made when there is no wrapper, reach the delegate;
    // logout and verify use the same check.
    if (mWrapper != null && !mWrapper.isInsideWrapper()) {
      return mWrapper.login(userName, password, requestContext);
    }
    return delegatePlugIn.login(userName, password, requestContext);
  }

  @Override
  public void logout(RequestCtx requestContext) {

    if (mWrapper != null && !mWrapper.isInsideWrapper()) {
      mWrapper.logout(requestContext);
      return;
    }

    delegatePlugIn.logout(requestContext);
  }

  @Override
  public AuthenticationSubject verify(RequestCtx requestContext) {

    if (mWrapper != null && !mWrapper.isInsideWrapper()) {
      return mWrapper.verify(requestContext);
    }

    return delegatePlugIn.verify(requestContext);
  }

  @Override
  public AuthenticationContext create(String userName, Credential credential, RequestContext requestContext) {
    // addUser is called on the mutable domain for every create, and the result is cast to
    // AuthenticationContext.
    return (AuthenticationContext) createAuthenticationContext(
        AuthorizationDomain.getMutableDomain().addUser(userName), requestContext);
  }

  @Override
  public boolean createUserIfAuthenticated() {
    return true;
  }

  @Override
  public void destroy() {
    super.destroy();

    // The base class is destroyed before the delegate.
    delegatePlugIn.destroy();
  }
}
