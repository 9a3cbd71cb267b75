/*
 * Wraps an authorization-domain user as an external User and allows only reads. Name, locale and
 * properties are delegated to the wrapped user or to the secured property set base. Password
 * checks are allowed only for users that are not synchronized. Every setter and remover goes
 * through throwNotSupportedException and fails with UserRuntimeException.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.external.usermgmt.User;
import com.tibco.external.usermgmt.UserRuntimeException;
import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.SecuredPropertySetWrapper;
import com.tibco.util.exception.LocalizedRuntimeException;

import java.util.Locale;

public class ExtUserWrapper extends SecuredPropertySetWrapper implements User {

    protected static final String LOG_CATEGORY = "ExtUserWrapper";
	/**
	 * The same object is also passed to the base class, which serves the property reads.
	 */
	com.tibco.pof.authorization.User mPofUser = null;			
	
	public ExtUserWrapper(com.tibco.pof.authorization.User pofUser) {
		super(pofUser);
		mPofUser = pofUser;
	}
		
	public String getName() {
		return mPofUser.getName();
	}

	public Locale getLocale() {
		return mPofUser.getLocale();
	}
	
	
	public void setLocale(Locale locale) {
		throwNotSupportedException();		
	}

	
	public void setPassword(char[] newPassword) {
		throwNotSupportedException();		
	}

	
	public void setPassword(char[] oldPassword, char[] newPassword) {
		throwNotSupportedException();		
	}

	/**
	 * User Authentication of the UID and Password.
	 */
	public boolean matchPassword(char[] password)
	{
	   // A null password is rejected before the source check, so it fails even for synchronized
	   // users.
	   if ( password == null )
	   {
		  throw new IllegalArgumentException
	   ("matchPassword: Illegal arguments: given password to match is null");
	   }
	   // user source 2 is a synchronized (non-local) user
	   if (mPofUser.getUserSource() == com.tibco.pof.authorization.User.USER_SOURCE_SYNCHRONIZED)
	   {
		  throw new IllegalArgumentException
	   ("matchPassword: Illegal arguments: this is not a local user");
	   }                  
	   // The characters are wrapped as a password credential, and the wrapped user does the
	   // comparison.
	   Credential pswd = new PasswordCredential(password);
	   return mPofUser.matchCredential(pswd);
	}
	
		
	public boolean isSynchronized() {
		return (mPofUser.getUserSource() == com.tibco.pof.authorization.User.USER_SOURCE_SYNCHRONIZED);
	}
	
	public void setProperty(String name, String value) {
		throwNotSupportedException();		
	}

	public void removeProperty(String name) {
		throwNotSupportedException();		
	}

	
	public void setSecuredProperty(String name, String value){
		throwNotSupportedException();		
	}
	
	public void removeSecuredProperty(String name) {
		throwNotSupportedException();		
	}
	
	/**
	 * throws UserRuntimeException
	 */
	protected void throwNotSupportedException() throws UserRuntimeException
	{
		// The localized exception is thrown and caught at once so that its message can be logged
		// at debug level and reused as the message of the UserRuntimeException, which keeps it as
		// the cause.
		try {
			throw new LocalizedRuntimeException("POFMessages",
					Locale.getDefault(),
					"POF-12120", null);
		} catch (Exception e) {
			Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null);
			throw new UserRuntimeException(
					e.getMessage(), e);
		}
	}
	
    public String toString()
    {
       return mPofUser.toString();
    }

}
