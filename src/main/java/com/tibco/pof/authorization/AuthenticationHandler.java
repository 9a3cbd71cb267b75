/*
 * Declares the stored entity that drives authentication: verify turns a RequestContext into an
 * AuthenticationContext, logout ends it, and getters and setters configure the plug-in, user and
 * verify-credential class names.
 */
package com.tibco.pof.authorization;

import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.sdk.tools.MTrace;

public interface AuthenticationHandler extends MutableEntity
{
    Class getRequestContextImplementation() ;
    AuthenticationContext verify(RequestContext context) ;
    void logout(RequestContext authInfo) throws AuthenticationException ;
    /**
     * Declares the reflective instantiation exceptions, so callers must handle a plug-in class
     * that cannot be loaded or created.
     */
    AuthenticationPlugIn getAuthenticationPlugIn() throws ClassNotFoundException, InstantiationException, IllegalAccessException ;
    String getUserImplementation();
    void setUserImplementation(String userImplClass);
    public String getAuthenticationPlugInClassName();
    public void setAuthenticationPlugInClassName(
            String authenticationPlugInClassName);
    public String getVerifyCredentialClassName();
    public void setVerifyCredentialClassName(String verifyCredentialClassName);
    public MTrace getLogger();
}
