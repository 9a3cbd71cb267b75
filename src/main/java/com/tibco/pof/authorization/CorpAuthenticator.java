/*
 * Declares password checking against a user repository. isAuthenticated takes a user name and a
 * clear-text char array and reports whether they match, and throws ServerNotAvailableException
 * when the repository cannot be reached. The init and destroy lifecycle comes from CorpRuntime.
 */
package com.tibco.pof.authorization;

import com.tibco.runtime.pool.ServerNotAvailableException;

public interface CorpAuthenticator extends CorpRuntime {

	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
	// Authentication
	//----------------------------------------------------------------------
	//----------------------------------------------------------------------

	/**
	 * Authenticates clearTextPassword against password retrieved from repository.
	 * @param userName		the user name identifying the user.
	 * @param clearTextPassword	the password presented in clear text format, not encrypted.
	 * @return true and false.
	 * @throws com.tibco.runtime.pool.ServerNotAvailableException when repository is unreachable
	 */
	boolean isAuthenticated(String userName, char[] clearTextPassword)
	throws ServerNotAvailableException;

}
