/*
 * Authenticates a user name and password against the base class's corporate repositories in list
 * order, succeeding as soon as any one accepts them. Each repository's authenticator service
 * operation is the one supplied to the base class.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.CorpAuthenticator;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.CorporateRepositoryList;
import com.tibco.pof.authorization.serviceop.ServiceOperation;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.Iterator;

public class CorpAuthenticatorImpl extends AbstractCorpRuntime implements CorpAuthenticator
{
	public CorpAuthenticatorImpl(CorporateRepositoryList crList)
	{
		super(crList);
	}
	
	public String getCorpRuntimeName()
	{
		return "Corporate Authenticator";
	}
	
	public ServiceOperation getCorpRepoServiceOperation(CorporateRepository corpRepo)
	{
		return corpRepo.getCorpRepoAuthenticatorServiceOperation();
	}
	
	/**
	 * Returns false when the list is empty or every repository rejects the pair. A
	 * ServerNotAvailableException from any repository ends the loop and propagates.
	 */
	public boolean isAuthenticated(String userName, char[] password) throws ServerNotAvailableException	
	{
		CorporateRepository corpRepo = null;
		for(Iterator iter = getCorporateRepositories().iterator() ; iter.hasNext();)
		{
			corpRepo = (CorporateRepository)iter.next();
			if (corpRepo.isAuthenticated(userName, password))
			{
				return true;
			}
		}
		return false;
	}
}
