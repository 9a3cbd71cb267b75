/*
 * Caches User objects by principal name, so that a later request can be checked against the stored
 * statement. addUserCache creates and stores a User the first time a name is seen. Otherwise it
 * refreshes the existing User's statement, and in both cases it returns the cached object. Each
 * lookup and each store synchronizes on the table itself.
 */
package com.tibco.repo.secure;

import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoMessageBundle;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.security.SignedAuthenticationStatement;

import java.util.Hashtable;

public class UserCacheEntry {
	
	static RepoTraceType mUserCacheEntryTrace = new RepoTraceType("UserCacheEntry");

	static {
		RepoTrace.register( mUserCacheEntryTrace );
	}
	
	private Hashtable	users;

	/**
	 * Package-private; each entry starts with an empty table.
	 */
	UserCacheEntry() {
		
		if( mUserCacheEntryTrace.on )
			mUserCacheEntryTrace.trace("Inside constructor");
		
		users = new Hashtable();

		if( mUserCacheEntryTrace.on )
			mUserCacheEntryTrace.trace("Outside constructor");
		
	}	
	
	public User addUserCache(SignedAuthenticationStatement iAuth) throws RepoSecurityException {
		String lUserName;
		
		if( mUserCacheEntryTrace.on )
			mUserCacheEntryTrace.trace("Inside addUserCache");
 
    // A null iAuth fails here with a NullPointerException, before any name check.
    lUserName = iAuth.getPrincipalName();
    if (lUserName == null)
      throw new RepoSecurityException("Invalid user name in the SignedAuthenticationStatement");

    User userCache = findUser(lUserName);
		if (userCache == null) {
			if( mUserCacheEntryTrace.on ) mUserCacheEntryTrace.trace("Inside addUserCache : New user "+lUserName);
      userCache = new User(iAuth);
    	cacheUser(lUserName, userCache);
		}
		else {
			if( mUserCacheEntryTrace.on ) mUserCacheEntryTrace.trace("Inside addUserCache : Update user "+lUserName);
      // The name already matched the lookup key, so this replace fails only on a missing
      // expiration or buffer, and the old statement then stays.
      userCache.replaceSignedAuthenticationStatement(iAuth);
		}
		if( mUserCacheEntryTrace.on ) mUserCacheEntryTrace.trace("Outside addUserCache");
		return userCache;
	}

	public void clearCache() {
  		
  		synchronized(users) {
  			users.clear();
  		}
		if( mUserCacheEntryTrace.on ) mUserCacheEntryTrace.trace("clearCache");
	}
	
	public String toString() {
		String s;
		synchronized(users) {
			s = new String("Size of users in the cache :"+((users == null) ? "0" : String.valueOf(users.size())));
		}
		return s;		
	}
	
	private User findUser(String key) {
		synchronized(users) {
			return (User)users.get(key);	
	  	}
	}

	/**
	 * Hashtable throws on nulls, so a null key or value is logged as a warning and not stored.
	 */
	private void cacheUser(String key, User value) {
		if (key != null && value != null) {
  			synchronized(users) {
  				users.put(key, value);
  			}
  		}
  		else
  			RepoLog.warning(RepoMessageBundle.getMessage("AEREPO-200055"));
	}	
}
