/*
 * Configures the cookie-based variant of session authentication. Its fields hold the cookie
 * domain, path, lifetime and signature password, plus a map of lifetimes keyed by server address.
 * getAuthenticationConfiguration packs the first four into a CookieAuthenticationConfiguration,
 * giving the signature password in clear text or as null. The constructor names
 * CookieAuthenticationPlugIn, which reads that configuration when it writes and checks the cookie.
 * Every setter calls markForStorage before it changes its field.
 */
package com.tibco.pof.authorization.http;

import com.tibco.dd.authentication.AuthenticationConfiguration;
import com.tibco.dd.authentication.CookieAuthenticationConfiguration;
import com.tibco.pof.authorization.PasswordCredential;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A type of HttpSessionAuthenticationHandler that allows the session to outlive the server.
 * It uses a cookie to maintain the session view of authentication. 
 */
public class CookieAuthenticationHandler extends HttpSessionAuthenticationHandler {
   /**
    * Domain of the cookie. 
    */
   protected String mDomain = null;
   
   /**
    * Path of the cookie.
    */
   protected String mPath = "/";
   
   /**
    * Lifetime of the cookie in milliseconds.
    */
   protected int mCookieKeepExpire = 60 * 60 * 24 * 365;
   
   /**
    * The map to store the cookie expire duration in milliseconds for all server addresses that
    * will correspond to the same cluster.
    */
   protected HashMap mCookieExpireMap = new HashMap();

   
   /**
    * Password used to excrypt the cookie signature.
    * null for no password.
    */
   protected PasswordCredential mSignaturePassword = null;

   /**
    * Create a new instance of the handler.
    */
   public CookieAuthenticationHandler() {
      // The superclass constructor sets the plug-in class name to HttpSessionAuthenticationPlugIn,
      // so the assignment below must come after super() to replace it.
      super();
      mAuthenticationPlugInClassName = "com.tibco.pof.authorization.http." +
         "CookieAuthenticationPlugIn";
   }
   
   protected AuthenticationConfiguration getAuthenticationConfiguration() {
      // The PasswordCredential is unwrapped here with getClearText. A null signature password
      // reaches the configuration as null rather than causing an exception.
      return new CookieAuthenticationConfiguration(null, 0, mRequirePasswordsInClearText, mCookieKeepExpire,
         mSignaturePassword == null ? null : mSignaturePassword.getClearText(), mDomain, mPath);
   }

   /**
    * Access the signature password.
    * @return The signature password. May be null.
    */
   public PasswordCredential getSignaturePassword(){
      return mSignaturePassword;
   }
   
   /**
    * Set the signature password.
    * setSignaturePassword(null); // To remove a password.
    * @param signaturePassword The signature password.
    */
   public void setSignaturePassword(PasswordCredential signaturePassword){
      markForStorage();
      mSignaturePassword = signaturePassword;
   }

   /**
    * Access the cookie domain.
    * @return The cookie domain.
    */
   public String getCookieDomain(){
      return mDomain;
   }
   
   /**
    * Set the cookie domain.
    * @param domain The cookie domain. May be null.
    */
   public void setCookieDomain(String domain){
      markForStorage();
      // A null domain is passed as is through the configuration to addCookie, which leaves the
      // choice to DnsConfiguration.
      mDomain = domain;
   }
   
   /**
    * Access the cookie path.
    * @return The cookie path.
    */
   public String getPath(){
      return mPath;
   }
   
   /**
    * Set the cookie path.
    * @param path The cookie path. May be null.
    */
   public void setPath(String path){
      markForStorage();
      mPath = path;
   }
   
   /**
    * Access the lifetime of a cookie.
    * @return The lifetime of a cookie in milliseconds
    */
   public int getCookieKeepExpire(){
	   return mCookieKeepExpire;
   }
   
   /**
    * Set the lifetime of a cookie.
    * @param duration The lifetime of a cookie in milliseconds.
    */
   public void setCookieKeepExpire(int duration){
	   markForStorage();
	   mCookieKeepExpire = duration;
   }
   
   /**
    * Access the mCookieExpireMap keyValue to find out the lifetime of cookie for specified address.
    * @param key The server address
    * @return The lifetime of a cookie for specified address in milliseconds
    */
   public int getCookieExpire(String key){
	   // setCookieExpire stores values as decimal strings, and they are parsed back to int here.
	   // An address with no entry returns -1.
	   String value = (String)mCookieExpireMap.get(key);
	   if (value != null ) return new Integer(value).intValue();
	   return -1;
   }
      
   /**
    * Set the keyValue to the mCookieExpireMap to store the lifetics of cookie for the corresponding server address.
    * @param key The server address
    */
   public void setCookieExpire(String key, int expire){
	   markForStorage();
	   // The int is stored in its decimal string form; for example, 3600000 is stored as "3600000"
	   // and getCookieExpire turns it back into 3600000.
	   mCookieExpireMap.put(key, "" + expire);
   }
   
   /**
    * Access the set of server addresses which are in the mCookieExpireMap.
    * @return The iterator of the set of server addresses.
    */
   public Iterator getCookieExpires(){
	   // The iterator runs over the live key set of an unsynchronized HashMap. Calling
	   // setCookieExpire with a new key while iterating can make the iterator throw
	   // ConcurrentModificationException.
	   return mCookieExpireMap.keySet().iterator();
   }
}
