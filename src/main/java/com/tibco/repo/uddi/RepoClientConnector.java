/*
 * RepoConnector for the client side, keeping every inherited lookup but forbidding server
 * registration.
 */
package com.tibco.repo.uddi;

import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;

public class RepoClientConnector
	extends RepoConnector
{
	public RepoClientConnector(String inquiry_URL, String publisher_URL)
		throws OperationFailedException, RepoException
	{
		super(inquiry_URL, publisher_URL);
	}
	
	@Override
	public void registerServer(String name, String bootstrap_url, String serviceKey, boolean update_registry)
		throws RepoException
	{
		// Thrown whatever the arguments, so update_registry has no effect here.
		throw new RepoException("registerServer not allowed on client side");
	}
}
