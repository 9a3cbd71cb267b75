/*
 * Adapts the generic authentication handler to servlet requests. The two-argument verify and
 * logout wrap the request and response in a new HttpRequestContext, with no servlet, and pass it
 * to the context-based overloads of the superclass. getRequestContextImplementation names that
 * context class for callers. The static addCookie helper is used by the cookie plug-in in this
 * package to write and clear its session cookie, and it converts a lifetime in milliseconds into
 * the seconds the Servlet API expects.
 */
package com.tibco.pof.authorization.http;

import com.tibco.external.authplugin.HttpRequestCtx;
import com.tibco.external.authplugin.RequestCtx;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.impl.AbstractAuthenticationHandler;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.DnsConfiguration;
import com.tibco.sdk.MTrackingInfo;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Any implementation of HttpAuthenticationHandler should derive from this class
 * as it provides the required default implementations for the HttpAuthenticationHandler
 * interface.
 */
public abstract class AbstractHttpAuthenticationHandler extends
      AbstractAuthenticationHandler implements HttpAuthenticationHandler {
   /**
    * Create a new instance of the handler.
    */
   public AbstractHttpAuthenticationHandler() {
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
      // The HttpRequestContext constructor throws IllegalArgumentException for a null request, so
      // verify fails before any plug-in runs. A null response is accepted here, but addCookie
      // rejects it later.
      return verify(new HttpRequestContext(request, response, null));
   }
   
   /* (non-Javadoc)
    * @see com.tibco.pof.authorization.http.HttpAuthenticationHandler#logout(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   public void logout(HttpServletRequest request, 
         HttpServletResponse response) throws AuthenticationException {
      logout(new HttpRequestContext(request, response, null));
   }
   
   /**
    * Create and add a cookie to the response.
    * @param name Name of the cookie. Cannot be null or empty.
    * @param value Value of the cookie. Cannot be null but can
    * be empty.
    * @param maxAge Maximum age in milliseconds that the cookie
    * is kept valid. To unset a cookie, set this parameter to 0. 
    * @param domain The cookie domain. Can be null for default domain.
    * @param path The cookie path. Can be null for default path.
    * @param ctx HTTP request context for accessing the response
    * to add the cookie to.
    * @throws IllegalArgumentException The HTTP servlet response is null.
    */
   static void addCookie(String name, 
                               String value, 
                               int maxAge, 
                               String domain, 
                               String path, 
                               RequestCtx ctx) {
      
      Cookie cookie = new Cookie(name, value);
      int seconds;
      // Zero and negative ages pass through unchanged. Under the Servlet Cookie API, 0 deletes the
      // cookie and a negative value keeps it only for the browser session.
      if (maxAge <= 0){
         seconds = maxAge;      
      } else {
         // Integer division truncates, so 1500 ms gives 1 s. Values from 1 to 999 ms would give 0,
         // which would delete the cookie, so they are raised to 1 s.
         seconds = maxAge / 1000;
         if (seconds == 0)
            seconds = 1;
      }
      cookie.setMaxAge(seconds);      
      cookie.setVersion(0);
      cookie.setPath(path);
      // The context must be an HttpRequestCtx, or this cast throws ClassCastException. A non-null
      // return is an error message that is only traced; the cookie is still sent.
      String errMsg = new DnsConfiguration().setCookieDomain(domain, cookie, ((HttpRequestCtx)ctx).getRequest());
      if (errMsg != null)
         Logger.getLogger().trace("POF-12050", (MTrackingInfo)null, new Object[] {errMsg});             
      HttpServletResponse response = ((HttpRequestCtx)ctx).getResponse();
      // The response is checked only after the cookie is built. Without a response the cookie
      // cannot be delivered, so the call fails instead of dropping it silently.
      if (response != null) {
        response.addCookie(cookie);
      }
      else {
         throw new IllegalArgumentException("The HttpServletResponse must be set in the HttpRequestContext " +
                                            "for RequireNewSessionForVerify to be enabled.");
      }
   }
}
