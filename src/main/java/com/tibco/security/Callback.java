/*
 * Carries flags into a security request and results out of it. Option bits are ORed into mFlags,
 * and every on* hook calls clear, so each event starts with status FAILURE, no statement or
 * management object, and emptied result collections.
 */
package com.tibco.security;

import java.util.Hashtable;
import java.util.Vector;

public class Callback {
    public static final int WANT_PROPERTIES = (1<<0);

    public static final int ASYNC = (1<<1);

    public static final int CLEAR_CHANNEL = (1<<2);

    /* Plain yes/no response */
    public static final int RESPONSE_YESNO = (0<<3);
    /* Creating an encrypted authentication/authorization/management statement */
    public static final int RESPONSE_ENCR = (1<<3); 
    /* Creating a signed authentication/authorization/management statement*/
    public static final int RESPONSE_SIGN = ((1<<3) | (1<<4)); 

    public static final int ADD_PROPERTIES_TO_STATEMENT = (1<<5);


    public int mFlags;
    public int mStatus;
    public Hashtable mProps[];
    public Vector mACL;
    public Vector mStatusCodes;
    public Vector mSessionVars;
    public Vector mUsers;

    /* Creating an authentication/authorization/management statement */
    public Statement mStatement;
    public Management mManagement;    
    
    
      
    

    /**
     * The collection fields are still null here, so clear skips them. Flags are zeroed only in the
     * constructor, so later calls to clear keep whatever flags a caller set.
     */
    public Callback () {
	clear ();
	mFlags = 0;
    }

    public void onContextInit () {
	clear ();
    }

    public void onAuthenticate () {	
	clear ();
    }

    public void onAuthorize () {
	clear ();
    }

    public void onManagement () {
	clear ();
    }

    public void onValidate () {
	clear();
    }

    public void clear () {
	mStatus = Context.FAILURE;
	mStatement = null;
	mManagement = null;
	if (mACL != null) {
	    mACL.clear ();
	}
	// Each table in the array is emptied in place; the array itself is kept.
	if (mProps != null) {
	    for (int i = 0; i < mProps.length; i++) {
		mProps[i].clear ();
	    }
	}
	if (mStatusCodes != null) {
	    mStatusCodes.removeAllElements ();
	}
	if (mUsers != null) {
	    mUsers.removeAllElements ();
	}
	if (mSessionVars != null) {
	    mSessionVars.removeAllElements ();
	}
    }
}
