/*
 * Adapts an AuthenticationContext to the AuthenticationSubject type by reading the wrapped context
 * on every call, so later changes to the context show through.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.external.usermgmt.AuthenticationSubject;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.RetrievableCredential;

public class AuthenticationContextSubject extends AuthenticationSubject
{
	private AuthenticationContext authenticationContext;
	
	public AuthenticationContextSubject(AuthenticationContext authContext)
	{
		authenticationContext = authContext;
	}
	
	public String getUsername() 
	{
		return authenticationContext.getUserName();
	}
	/**
	 * The instanceof test fails only for a null credential, so a context without a credential
	 * gives a null password rather than an exception.
	 */
	public char[] getPassword() 
	{
		RetrievableCredential credential = authenticationContext.getCredential();
		if (credential instanceof RetrievableCredential)
		{
			return credential.getClearText();
		}
		return null;
	}
	
	public boolean isAuthenticated()
	{
		return authenticationContext.isAuthenticated();
	}
	
	public AuthenticationContext getAuthenticationContext()
	{
		return authenticationContext;
	}
}
