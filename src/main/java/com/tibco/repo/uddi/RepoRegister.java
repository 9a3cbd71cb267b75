/*
 * Register for repository servers: it takes a RepoConnector through registerConnector, adds
 * no-argument create_business and create_tmodel, and overrides the service and four-argument
 * binding creators.
 */
package com.tibco.repo.uddi;

import java.util.Properties;

public class RepoRegister
	extends Register
{

	public RepoRegister(java.util.Properties config_props)
		throws Exception
	{
		super(config_props);
	}
	
	public void registerConnector(RepoConnector connector)
	{
	}
	
	public String create_business()
		throws Exception
	{
		return null;
	}
	
	@Override
	public String create_service(String business_key, String name)
		throws Exception
	{
		return null;
	}
	
	public String create_tmodel()
		throws Exception
	{
		return null;
	}
	
	@Override
	public String create_binding(String service_key, String name, String URL, String tModel_key)
		throws Exception
	{
		return null;
	}
	
	/**
	 * Takes existing keys plus a backup name, URL and tModel key under one service key.
	 */
	public void create_backup_binding(String[] keys, String service_key, String backup_name, String backup_URL, String backup_tModel_key)
		throws Exception
	{
	}

}
