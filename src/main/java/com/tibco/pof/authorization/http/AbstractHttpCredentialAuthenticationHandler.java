/*
 * Gives the credential-based handler servlet entry points. verify, logout, create and login each
 * wrap the servlet request and response in a new HttpRequestContext and pass it to the
 * context-based overloads of the superclass. create and login first copy the caller's password
 * into the credential returned by getLoginCredential. The superclass therefore receives a user
 * name and a filled-in credential, not a bare character array.
 */
package com.tibco.pof.authorization.http;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.CredentialHandler;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.authorization.impl.AbstractCredentialAuthenticationHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Any implementation of HttpAuthenticationHandler should derive from this class
 * as it provides the required default implementations for the HttpAuthenticationHandler
 * interface.
 */
public abstract class AbstractHttpCredentialAuthenticationHandler
   extends AbstractCredentialAuthenticationHandler
   implements HttpAuthenticationHandler, CredentialHandler,
      HttpSharedSecretCredentialHandler
{
   /**
    * Create a new instance of AbstractHttpCredentialAuthenticationHandler.
    */
   public AbstractHttpCredentialAuthenticationHandler(){
      super();
   }

   /* (non-Javadoc)
    * @see com.tibco.pof.authorization.AuthenticationHandler#getRequestContextImplementation()
    */
   public Class getRequestContextImplementation() {
      return HttpRequestContext.class;
   }
   
   /* (non-Javadoc)
    * @see com.tibco.pof.authorization.http.HttpAuthenticationHandler#verify(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   public AuthenticationContext verify(HttpServletRequest request, 
         HttpServletResponse response) {
      // A null request makes the HttpRequestContext constructor throw IllegalArgumentException.
      // The servlet slot is always null on this path, and so is the response when the caller
      // passes none.
      return verify(new HttpRequestContext(request, response, null));
   }
   
   /* (non-Javadoc)
    * @see com.tibco.pof.authorization.http.HttpAuthenticationHandler#logout(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   public void logout(HttpServletRequest request, 
         HttpServletResponse response) throws AuthenticationException {
      logout(new HttpRequestContext(request, response, null));
   }
   
   /* (non-Javadoc)
    * @see com.tibco.pof.authorization.http.HttpSharedSecretCredentialHandler#create(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String, char[])
    */
   public AuthenticationContext create(HttpServletRequest request, 
            HttpServletResponse response, String userName, char[] password) 
            throws AuthenticationException {
      // The password has to be on this credential before create runs, because create receives only
      // the credential object and never the character array.
      RetrievableCredential loginCredential = getLoginCredential();
      
      loginCredential.setPassword(password);
      return create(userName, loginCredential,
         new HttpRequestContext(request, response, null));
   }
   
   /* (non-Javadoc)
    * @see com.tibco.pof.authorization.http.HttpSharedSecretCredentialHandler#login(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String, char[])
    */
   public AuthenticationContext login(HttpServletRequest request, 
            HttpServletResponse response, String userName, char[] password) 
            throws AuthenticationException {
      // Same order as create: setPassword first, then login, which is handed only the user name,
      // the credential now carrying the password, and the wrapped request.
      RetrievableCredential loginCredential = getLoginCredential();
      
      loginCredential.setPassword(password);
      return login(userName, loginCredential,
         new HttpRequestContext(request, response, null));
   }
}
