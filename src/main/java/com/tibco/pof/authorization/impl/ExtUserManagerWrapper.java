/*
 * Exposes the authorization domain's users through the external UserManager API as a lazily
 * created singleton. Each user found is wrapped in an ExtUserWrapper. Name searches are copied
 * into a list before they are returned, and a streaming result is released when the search limit
 * is exceeded.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.external.usermgmt.User;
import com.tibco.external.usermgmt.UserManager;
import com.tibco.external.usermgmt.UserRuntimeException;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.util.StreamingIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExtUserManagerWrapper extends UserManager {

    /**
     * Read once, when the singleton is built; later calls use this captured domain.
     */
    private AuthDomain authDomain = AuthorizationDomain.instance();   
    
    /**
     * sInstance is declared outside this class; the check-then-create has no locking.
     */
    public static UserManager instance() {
    	if (sInstance == null) {
    		sInstance = new ExtUserManagerWrapper();
    	}
    	return sInstance;
    }
    
    private ExtUserManagerWrapper() {
    	super();
    }

	/* (non-Javadoc)
	 * @see com.tibco.external.usermgmt.UserManager#userExists(java.lang.String)
	 */
	public boolean userExists(String name) {
		return authDomain.isValidUser(name);
	}

	/* (non-Javadoc)
	 * @see com.tibco.external.usermgmt.UserManager#getUserByName(java.lang.String)
	 */
	public User getUserByName(String name) {
		// Returns null for an unknown name instead of passing on EntityNotFoundException.
		User user = null;
		try {
			com.tibco.pof.authorization.User pofUser = authDomain.getUserByName(name);
			user = new ExtUserWrapper(pofUser);
		} catch (EntityNotFoundException e) {
			// Return null if not found, this is expected behavior
		}
		return user;
	}

	/* (non-Javadoc)
	 * @see com.tibco.external.usermgmt.UserManager#searchUserNames(java.lang.String, int)
	 */
	public Iterator searchUserNames(String filter, int limit)
			throws UserRuntimeException {
		Iterator itrUserNames = null;
		try {
			itrUserNames = authDomain.searchUserNames(filter, limit);
			// Draining the source into a list means the caller gets an iterator that does not
			// depend on the domain's streaming iterator.
			List userNames = new ArrayList();
			while (itrUserNames.hasNext()) {
				Object userName = itrUserNames.next();
				userNames.add(userName);
			}
			return userNames.iterator();
		} catch (SearchLimitException e) {
			// itrUserNames stays null if the search call itself threw, so the release runs only
			// when iteration hit the limit.
			if (itrUserNames instanceof StreamingIterator) ((StreamingIterator)itrUserNames).release();
			throw e;
		} catch (RuntimeException e) {
			throw e;
		}
	}

	@Override
	public int getDomainUsersSearchLimit() 
    {
    	return authDomain.getDomainUsersSearchLimit();
    }        
        
	
}
