/*
 * Discoverer for repository servers: a RepoConnector is handed over through registerConnector, the
 * business and tModel finders need no name, and the find_repoUrl family resolves repository URLs
 * for one name in a service, one ior_key, one business and service, or everything known.
 */
package com.tibco.repo.uddi;

import java.util.Properties;

public class RepoDiscoverer
	extends Discoverer
{
	public RepoDiscoverer(java.util.Properties config_props)
		throws Exception
	{
		super(config_props);
	}
	
	public void registerConnector(RepoConnector connector)
	{
	}
	
	public String find_business()
		throws Exception
	{
		return null;
	}

	public String[] find_services(String business_key)
		throws Exception
	{
		return null;
	}
	
	public String find_single_service(String business_key, String name)
		throws Exception
	{
		return null;
	}
	
	public String find_tmodel()
		throws Exception
	{
		return null;
	}
	
	public String[] find_bindings(String service_key, String tModel_key)
		throws Exception
	{
		return null;
	}
	
	/**
	 * Unlike the ior_key overload below, this form takes a flag for whether the discovered URL map
	 * is updated.
	 */
	public String[] find_repoUrl(String name, String service_key, boolean update_discovered_url_map)
		throws Exception
	{
		return null;
	}

	public String find_master_repoUrl(String service_key)
		throws Exception
	{
		return null;
	}

	public String[] find_repoUrl(String ior_key)
		throws Exception
	{
		return null;
	}
	
	public String[][] find_repoUrls(String business_key, String service_key)
		throws Exception
	{
		return (String[][]) null;
	}

	public String[][] find_repoUrls()
		throws Exception
	{
		return (String[][]) null;
	}
	
	@Override
	void registerService(String service_key, String binding_key)
	{
	}

}
