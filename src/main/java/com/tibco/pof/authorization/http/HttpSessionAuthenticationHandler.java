/*
 * Configures plain HTTP-session authentication. The constructor names
 * HttpSessionAuthenticationPlugIn as the plug-in, getAuthenticationConfiguration passes the
 * clear-text password setting to it, and the handler keeps the name of a digest algorithm for
 * salted credential checksums, validated when it is set.
 */
package com.tibco.pof.authorization.http;

import com.tibco.dd.authentication.AuthenticationConfiguration;
import com.tibco.dd.authentication.HttpSessionAuthenticationConfiguration;

import java.security.MessageDigest;

/**
 * Providing HTTP HttpSession verification and logout, and also allow credential
 * validation. This handler when it verifies or logs in may use HttpSession
 * that existed from the application launching the server or HttpSession created
 * by the server. For example, through URL passing in log files. The sessions should
 * not have expired for successful verification / authentication. Session expiration
 * time is set by other application servers.
 */
public class HttpSessionAuthenticationHandler extends AbstractHttpCredentialAuthenticationHandler {
   /**
    * Key is for the algorithm used for salted credential checksum.
    */
   protected String mAlgorithm = "MD5";

   /**
    * Create an instance of a AuthenticationPlugIn.
    */
   public HttpSessionAuthenticationHandler(){
      super();
      // Subclasses such as CookieAuthenticationHandler overwrite this name after their call to
      // super().
      mAuthenticationPlugInClassName = "com.tibco.pof.authorization.http." +
         "HttpSessionAuthenticationPlugIn";
   }
   
   protected AuthenticationConfiguration getAuthenticationConfiguration() {
      return new HttpSessionAuthenticationConfiguration(null, 0, mRequirePasswordsInClearText);
   }

   /**
    * Access the algorithm string used for generating message digest as
    * required by java.security.MessageDigest.
    * @return The algorithm as provided the java.security.MessageDigest.
    */
   public String getAlgorithm(){
      return mAlgorithm;
   }
   
   /**
    * Set the algorithm. It should be supported by java.security.MessageDigest.
    * @param algorithm Given that algorithm string for java.security.MessageDigest.
    */
   public void setAlgorithm(String algorithm){
      try{
         // Any exception from the lookup, including one for an unknown name, becomes an
         // IllegalArgumentException before the field is assigned. The previous algorithm therefore
         // stays, and nothing is marked for storage.
         MessageDigest.getInstance(algorithm); // Fails if the algorithm is not supported.
         mAlgorithm = algorithm;

         markForStorage();
         return;
         
      }catch (Exception e){  
         throw new IllegalArgumentException(e.toString());
      }
   }      
}
