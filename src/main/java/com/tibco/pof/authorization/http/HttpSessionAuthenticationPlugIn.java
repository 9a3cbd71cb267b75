/*
 * Keeps authentication in the servlet HttpSession. createSession stores the user name and
 * credential as session attributes under fixed keys and applies the idle timeout. verify reads
 * them back to build an authenticated context, and logout and removeSession invalidate the
 * session. A missing session, an idle-expired session or a session without a user name counts as
 * not logged in. verify and removeSession cast the context without checking, while createSession
 * and logout reject anything that is not an HttpRequestContext.
 */
package com.tibco.pof.authorization.http;

import com.tibco.external.authplugin.HttpRequestCtx;
import com.tibco.external.authplugin.RequestCtx;
import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.RequestContext;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.authorization.impl.AbstractCredentialAuthenticationPlugIn;

import java.util.Date;

import javax.servlet.http.HttpSession;

/**
 * Does authentication by a username / encrypted password supplied credential. 
 * This plug-in will verify the HttpSession based on session attributes that 
 * store tibcousername and tibcocredential. One way of adding session is to 
 * set URL channel in log in pages for cookie session based products.
 */
public class HttpSessionAuthenticationPlugIn extends
      AbstractCredentialAuthenticationPlugIn {
   /**
    * The attribute name (key) in HttpSession stored for authenticated user name.
    */
   public static final String TIBCO_USER_NAME = "tibcousername";
   
   /**
    * The attribute name (key) in HttpSession stored for an credential supplied
    * by the authenticated user.
    */
   public static final String TIBCO_CREDENTIAL = "tibcocredential";
   
   /**
    * Create an instance of a plug-in.
    */
   public HttpSessionAuthenticationPlugIn() {
      super();
   }
   
   /* (non-Javadoc)
    * @see com.tibco.pof.authorization.AbstractAuthenticationPlugIn#createSession(java.lang.String, com.tibco.pof.authorization.Credential, com.tibco.pof.authorization.RequestContext)
    */
   protected void createSession(String userName, Credential credential, 
         RequestContext aContext) {
      if (!(aContext instanceof HttpRequestContext))
         throw new IllegalArgumentException("Must specify an HttpRequestContext");
               
      // getSession() creates a session if the request has none, so a successful createSession
      // always leaves a session behind.
      HttpSession session = ((HttpRequestContext)aContext).getRequest().getSession();  

      // Milliseconds are converted to the seconds the container expects; 90000 gives 90, and 400
      // would give 0 so it is raised to 1.
      if (mConfig.getIdleTimeout() > 0) {
         int seconds = mConfig.getIdleTimeout()/1000;
         if (seconds == 0)
            seconds = 1;
         session.setMaxInactiveInterval(seconds);
      }

      // verify reads these same two keys back, so both methods must keep using the constants.
      session.setAttribute(TIBCO_USER_NAME, userName);
      session.setAttribute(TIBCO_CREDENTIAL, credential);
   }
   
   /**
    * Supports verification by HttpSession.
    * {@inheritDoc}
    */
   public AuthenticationSubject verify(RequestCtx aContext) {
      if(mWrapper != null && !mWrapper.isInsideWrapper() )
         return mWrapper.verify(aContext);
       
      // getSession(false) ensures verification never creates a session for a request that has
      // none.
      HttpSession session = ((HttpRequestContext)aContext).getRequest()
         .getSession(false);
      if (session == null){
         if (getLogger() != null && getLogger().isRoleActive("debugRole"))
            getLogger().debug ("debugRole",
                               getLogCategory (),
                               "HttpSession does not exist while verifying",
                               null);      
         return createAuthenticationContext(aContext);
      }
      
      if (mConfig.getIdleTimeout() > 0) {
    	  long lastAccessedTime = session.getLastAccessedTime();
    	  // The plug-in also enforces the idle timeout itself. For example, with a 600000 ms
    	  // timeout, a session last accessed 700000 ms ago is invalidated and the request is
    	  // treated as not logged in.
    	  if ( (System.currentTimeMillis() - lastAccessedTime) > mConfig.getIdleTimeout()) { 
    		  if (getLogger() != null && getLogger().isRoleActive("debugRole"))
    			 getLogger().debug ("debugRole",
                             getLogCategory (),
                             "Last accessed at " + new Date(lastAccessedTime) + ". Idle time expired.",
                             null);  
    	      session.invalidate();
    	      return createAuthenticationContext(aContext);
    	  }
      }
   
      String userName = (String)session.getAttribute(TIBCO_USER_NAME);
      
      // The session exists but holds no user name. It is left intact, and only an unauthenticated
      // context is returned.
      if ((userName == null) || (userName.length() == 0)) {
         if (getLogger() != null && getLogger().isRoleActive("debugRole"))
            getLogger().debug ("debugRole",
                               getLogCategory (),
                               "HttpSession exists but was created by application " +
                               "and no one has logged in yet.",
                               null);          
         return createAuthenticationContext(aContext);
      }     
      
      // The stored credential is cast to RetrievableCredential; a missing attribute passes through
      // as null.
      RetrievableCredential credential = (RetrievableCredential)session.getAttribute(this.TIBCO_CREDENTIAL);
      
      return createAuthenticationContext(userName, credential, aContext);

   }
   
   /* (non-Javadoc)
    * @see com.tibco.pof.authorization.AbstractAuthenticationPlugIn#removeSession(com.tibco.external.authplugin.RequestCtx)
    */
   protected void removeSession(RequestCtx aContext) {
      HttpSession session = ((HttpRequestCtx)aContext).getRequest()
         .getSession(false);
      if (session != null){
         session.invalidate();
      }
   }  
   
   /**
    * Logs out by removing the session associated with the request.
    * @param aContext The context containing an HTTP servlet request.
    */
   public void logout(RequestCtx aContext) {
      if(mWrapper != null && !mWrapper.isInsideWrapper() ) {
         mWrapper.logout(aContext);
         return;
      }
      
      if (!(aContext instanceof HttpRequestContext))
         throw new IllegalArgumentException("Must specify an HttpRequestContext");
      
      // removeSession does the actual work; logout adds only the wrapper delegation and the type
      // check.
      removeSession(aContext);
   }
}
