package com.tibco.pof.authorization.http;

import com.tibco.dd.authentication.CookieAuthenticationConfiguration;
import com.tibco.external.authplugin.RequestCtx;
import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.RequestContext;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Encode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A type of HttpSessionAuthenticationPlugIn that allows the session to outlive the server.
 * It uses a cookie to maintain the session view of authentication. 
 */
public class CookieAuthenticationPlugIn extends HttpSessionAuthenticationPlugIn {
   /**
    * The name of the cookie
    */
   public static final String AP_COOKIE_NAME = "TIBCOSessionID";
   
   /**
    * The cookie prefix to represent the user id.
    */
   static final String AP_COOKIE_UID = "uid";
   
   /**
    * The cookie prefix to represent the checksum of user id.
    */
   static final String AP_COOKIE_CHECKSUM = "checksum";
   
   /**
    * A cache to improve performance.
    */
   private static transient HashMap checksumCache = new HashMap(2047);
   
   /**
    * Create a new instance of the plug-in.
    */
   public CookieAuthenticationPlugIn(){
      super();
   }
   
   /* (non-Javadoc)
    * @see com.tibco.pof.authorization.AbstractAuthenticationPlugIn#createSession(java.lang.String, com.tibco.pof.authorization.Credential, com.tibco.pof.authorization.RequestContext)
    */
   protected void createSession(String userName, Credential credential, RequestContext aContext){
      HttpRequestContext ctx = (HttpRequestContext)aContext; 

	  int maxAge = -1;
	  if (ctx.getRememberLogin()) {
	      maxAge = ((CookieAuthenticationConfiguration)mConfig).getCookieKeepExpire();
	  }
		
      
      try{
         // To build the cookie, we need to think of cookie as object... Can be considered as an object / 
         // with properties. pcookie = uname, password. We also need to think of "uname" in cookie being / 
         // two parts.. "uname"+"pwd checksum" and "base64 encoded uname". We need to represent these cookie / 
         // values in simple string data type so that it can be given to "cookie value" as value and use / 
         // '&' char as property separator.
          
         AbstractHttpAuthenticationHandler.addCookie(AP_COOKIE_NAME, CookieAuthenticationPlugIn.createCookieValue(
            userName.getBytes("UTF-8"), 
            ((CookieAuthenticationConfiguration)mConfig).getSignaturePassword(), 
            credential), 
            maxAge,
            ((CookieAuthenticationConfiguration)mConfig).getCookieDomain(),
            ((CookieAuthenticationConfiguration)mConfig).getPath(),
            aContext);
      } catch (java.io.UnsupportedEncodingException e) {
         if (getLogger() != null)
            getLogger().debug ("errorRole",
               getLogCategory (),
               Logger.getExceptionStackTrace (e),
               null);
      }
      if (mConfig.getIdleTimeout() > 0) {
         HttpSession session = ((HttpRequestContext)aContext).getRequest().getSession(true);
         int seconds = mConfig.getIdleTimeout()/1000;
         if (seconds == 0)
            seconds = 1;
         session.setMaxInactiveInterval(seconds);
      }
   }
   
   /**
    * Creates the value of the cookie.
    * @param uname The user name
    * @param password The signature password.
    * @return The value of the cookie.
    */
   protected static String createCookieValue(byte[] uname, char[] password, Credential pcookie){
      StringBuffer buffer = new StringBuffer(64);
      
      buffer.append('"');
      buffer.append(getChecksum(null, uname, password)); 
      buffer.append('&');
      try{
         buffer.append(Encode.encode(uname));
      }catch (Exception e) {
         if (Logger.getLogger() != null)
            Logger.getLogger().debug ("errorRole",
                                      "AuthenticationPlugIn",
                                      Logger.getExceptionStackTrace (e),
                                      null);         
      }
      buffer.append('&');
      buffer.append(pcookie.toString());
      buffer.append('"');
      
      String cookieValue = buffer.toString();

      // Encode cookieValue for URL
      try {
        cookieValue = URLEncoder.encode(cookieValue, "UTF-8");
      } catch (UnsupportedEncodingException e) {
      }

      return cookieValue;
   }
   
   /**
    * Generate the digest for bytes and password.
    * @param algorithmString the algorithm used to generate the digest.
    * @param buffer the byte array to use
    * @param password the password used to calculate the checksum.
    * @return the digest.
    */
   protected static String getChecksum(String algorithmString, byte[] buffer, char[] password) {
      if (algorithmString == null)
         algorithmString = "SHA-1";
      
      try{
         MessageDigest algorithm = MessageDigest.getInstance(algorithmString);
         algorithm.update(buffer);      
         if (password != null)
            algorithm.update(Encode.toByteArray(password, "UTF-8"));
         return Encode.encode(algorithm.digest());   
         
      } catch (Exception e) {
         if (Logger.getLogger() != null)
            Logger.getLogger().debug ("errorRole",
                                      "AuthenticationPlugIn",
                                      Logger.getExceptionStackTrace (e),
                                      null);         
      }
      
      return "";
   }
   
   /* (non-Javadoc)
    * @see com.tibco.pof.authorization.AbstractAuthenticationPlugIn#removeSession(com.tibco.external.authplugin.RequestCtx)
    */
   protected void removeSession(RequestCtx aContext){
      AbstractHttpAuthenticationHandler.addCookie(AP_COOKIE_NAME, "", 0, 
    		  ((CookieAuthenticationConfiguration)mConfig).getCookieDomain(),
    		  ((CookieAuthenticationConfiguration)mConfig).getPath(),
    		  aContext);
      
      HttpSession session = ((HttpRequestContext)aContext).getRequest().getSession(false);
      if (session != null) {
         session.invalidate();
      }
   } 

   /**
    * Supports verification by a cookie signature.
    * {@inheritDoc}
    */
   public AuthenticationSubject verify(RequestCtx ctx) {
      if(mWrapper != null && !mWrapper.isInsideWrapper() )
         return mWrapper.verify(ctx);
      
      String cookieValue = getCookieValue(((HttpRequestContext)ctx).getRequest());

      // No cookie value.
      if (cookieValue == null || cookieValue.length() <= 0) {
         if (getLogger() != null && getLogger().isRoleActive("debugRole"))
            getLogger().debug ("debugRole",
                               getLogCategory (),
                               "Cookie does not exist for verify.",
                               null);                                       
         return createAuthenticationContext(ctx);
      }

      if (cookieValue != null && !cookieValue.startsWith("\""))
          cookieValue = new StringBuffer("\"").append(cookieValue).append("\"").toString();
      
      int index1 = cookieValue.indexOf('&');
      if (index1 == -1) {
         if (getLogger() != null && getLogger().isRoleActive("debugRole"))
            getLogger().debug ("debugRole",
                               getLogCategory (),
                               "Cookie incorrect for verify.",
                               null);                                        
         return createAuthenticationContext(ctx);   
      } 
      
      int index2 =  cookieValue.indexOf('&', index1 + 1);
      if (index2 == -1) {
         if (getLogger() != null && getLogger().isRoleActive("debugRole"))
            getLogger().debug ("debugRole",
                               getLogCategory (),
                               "Cookie incorrect for verify.",
                               null);                                        
         return createAuthenticationContext(ctx);
      }
          
      String checksumString = cookieValue.substring(1, index1);
      byte[] uid  = null;
      String uname   = null;
      try{ // + to 0x20 conversion by getCookieValue.
         uid    = Encode.decode(cookieValue.substring(index1 + 1, index2));
         uname  = new String (uid, "UTF-8");
      }catch (Exception e) {
         if (getLogger() != null && getLogger().isRoleActive("debugRole"))
            getLogger().debug ("errorRole",
                               getLogCategory (),
                               Logger.getExceptionStackTrace (e),
                               null);                   
         return createAuthenticationContext(ctx);
      }      
      // Leaving the last quotation out.
      String pcookieString = cookieValue.substring(index2 + 1, cookieValue.length() - 1);
      
      RetrievableCredential pcookie= getVerifyCredentialInstance();
      pcookie.readString(pcookieString);   
      
      String cachedChecksum;
      // Handle caching.
      synchronized(checksumCache){
         cachedChecksum = (String) checksumCache.get(uname);
         if (cachedChecksum == null) {
            cachedChecksum = CookieAuthenticationPlugIn.getChecksum(null, uid, ((CookieAuthenticationConfiguration)mConfig).getSignaturePassword());
            if (checksumCache.size() > 100001)
               checksumCache.clear();
            checksumCache.put(uname, cachedChecksum);
         }
      }
      if (MessageDigest.isEqual(cachedChecksum.getBytes(StandardCharsets.UTF_8), checksumString.getBytes(StandardCharsets.UTF_8)) == false) {
         if (getLogger() != null && getLogger().isRoleActive("debugRole"))
            getLogger().debug ("debugRole",
                               getLogCategory (),
                               "Cookie checksum did not match for verify.",
                               null);                                        
         return createAuthenticationContext(ctx);
      }

      if (mConfig.getIdleTimeout() > 0) {
	      HttpSession session = ((HttpRequestContext)ctx).getRequest().getSession(false);
	      if (session == null) {
	         session = ((HttpRequestContext)ctx).getRequest().getSession();
	         int seconds = mConfig.getIdleTimeout()/1000;
	         if (seconds == 0)
	            seconds = 1;
	         session.setMaxInactiveInterval(seconds);
	      }
      }

      return createAuthenticationContext(uname, pcookie, ctx);
   }
   
   /**
    * Access the value of the session cookie sent with this request.
    * @param request the request.
    * @return The value of the session cookie, or null if there is none.
    */   
   protected static String getCookieValue(HttpServletRequest request) {
      Cookie[] cookies = request.getCookies();
      Cookie cookie = null;
      // Loop through a set of cookies to find the one that user wants.
      if (cookies != null) {
         for (int i = 0; i <= cookies.length - 1; i++){
            cookie = cookies[i];
            if (cookie.getName().equals(AP_COOKIE_NAME)) {
               String cookieValue = cookie.getValue();
               
               // A value without a '&' is still URL-encoded and is decoded here.
               if (cookieValue.indexOf('&')== -1) {
                   try {
                       cookieValue = URLDecoder.decode(cookieValue, "UTF-8");
                   } catch (UnsupportedEncodingException e1) {
                       // Should never get here since UTF-8 is a supported encoding.
                   }
               }
               return cookieValue;
            }
         }
      }
      return null;
   }
}
