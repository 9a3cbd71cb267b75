/*
 * Carries one servlet request through authentication. It holds the request, an optional response
 * and servlet, a remember-login flag the caller sets before login, and a list of locales built
 * lazily from the Accept-Language header. Handlers create one around each request. Plug-ins read
 * the request for sessions and cookies, and use the response to add cookies. Every field is
 * transient, so none of them is part of a serialized form.
 */
package com.tibco.pof.authorization.http;

import com.tibco.external.authplugin.HttpRequestCtx;
import com.tibco.pof.authorization.LocaleManager;
import com.tibco.pof.authorization.RequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Any additional information (beyond what the RequestCtx provides) that
 * must be passed to or passed from the authentication handler needed for 
 * securing through an HTTP servlet or JSP URL.
 */
public class HttpRequestContext extends HttpRequestCtx
   implements RequestContext{
   /**
    * The servlet request.
    */
   protected transient HttpServletRequest mRequest;
   
   /**
    * An optional response, used for example to add cookies.
    */
   protected transient HttpServletResponse mResponse;
   
   /**
    * Optional servlet.
    */
   protected transient HttpServlet mServlet;
   
   /**
    * Stores whether this authentication was made for a cookie "remember me".
    */
   protected transient boolean mRememberLogin = false;
   
   /**
    * Cached locales.
    */
   protected transient List mLocales = null;
   
   /**
    * Create a new instance of HttpRequestContext.
    * @param request The HTTP servlet request.
    */
   public HttpRequestContext(HttpServletRequest request){
      // All constructors delegate to the three-argument one, so the null-request check applies to
      // each of them.
      this(request, null, null);
   }
   
   /**
    * Create a new instance of HttpRequestContext.
    * @param request The HTTP servlet request.
    * @param servlet The HTTP servlet object.
    */
   public HttpRequestContext(HttpServletRequest request, 
                             HttpServlet servlet){
      this(request, null, servlet);         
   }      
   
   /**
    * Create a new instance of HttpRequestContext.
    * @param request The HTTP servlet request.
    * @param response The HTTP servlet response.
    * @param servlet The HTTP servlet object.
    */
   public HttpRequestContext(HttpServletRequest request, 
                             HttpServletResponse response, 
                             HttpServlet servlet){
      super();
      
      // The request is required because getLocales and the session and cookie plug-ins dereference
      // it without checking. The response and servlet may stay null.
      if (request == null)
         throw new IllegalArgumentException("The HttpServletRequest must be specified to create a HttpRequestContext");
      mRequest = request;
      mResponse = response;
      mServlet = servlet;
   }
   
   /**
    * Get the HTTP servlet request.
    * @return The HTTP servlet request.
    */
   public HttpServletRequest getRequest() {
      return mRequest;
   }
   
   /**
    * Get the HTTP servlet response.
    * @return the HTTP servlet response.
    */
   public HttpServletResponse getResponse() {
      return mResponse;
   }
   
   /**
    * Get the HTTP servlet.
    * @return The HTTP servlet.
    */
   public HttpServlet getServlet() {
      return mServlet;
   }  
   
   /**
    * Access whether the currently passed credential was used to "remember me".
    * @return true if the "remember" cookie is set. Otherwise, false.
    */
   public boolean getRememberLogin(){
      // CookieAuthenticationPlugIn.createSession reads this flag. true gives the cookie the
      // configured lifetime; false makes it end with the browser session.
      return mRememberLogin;
   }

   /**
    * Set whether the user wishes to set up a persistent session including
    * the automatic logins should the authentication succeed.
    * @param flag true if the "remember" cookie is set. Otherwise, false.
    */
   public void setRememberLogin(boolean flag){
      mRememberLogin = flag;
   }   
   
   /**
    * Set whether the user wishes to set up a persistent session including
    * the automatic logins should the authentication succeed.
    * @param flag true if the "remember" cookie is set. Otherwise, false.
    */
   public void getRememberLogin(boolean flag){
      // This overload takes a boolean and sets the flag, with exactly the same effect as
      // setRememberLogin.
      setRememberLogin(flag);
   }
   
   /* (non-Javadoc)
    * @see com.tibco.pof.authorization.RequestContext#getLocales()
    */
   public List getLocales() {
      // The list is built once per context and then cached, even when it comes out empty. Later
      // calls return the same list object without reading the header again.
      if (mLocales == null){
         mLocales = new ArrayList();
         String acceptedLanguages = mRequest.getHeader("Accept-Language");
         if (acceptedLanguages != null) {
            acceptedLanguages = acceptedLanguages.trim();
            if (acceptedLanguages.length() > 0) {            
               // Example: "en-US,fr;q=0.8" gives the tokens "en-US" and "fr;q=0.8". The part after
               // ';' is cut off, so "fr" is looked up. Locales keep header order and are not
               // sorted by quality. Only the whole header is trimmed, so a space after a comma
               // stays at the front of the next token.
               StringTokenizer tokenizer = new StringTokenizer(acceptedLanguages, ",");
               while (tokenizer.hasMoreTokens()) {
                  String isoCode = tokenizer.nextToken();
                  int offset;
                  if ((offset = isoCode.indexOf(';')) != -1)
                     isoCode = isoCode.substring(0, offset);

                  Locale locale  = LocaleManager.getLocale(isoCode);
                  // Codes for which LocaleManager.getLocale returns null are skipped, so the list
                  // may be shorter than the header or empty.
                  if (locale != null)
                     mLocales.add(locale);
               }
            }
         }
      }
      return mLocales;
   }   
}
