/*
 * Publishing counterpart to Discoverer, built from a Properties set, whose create methods mirror
 * the finders level by level: a business, a service under a business key, a tModel, and a binding
 * under a service key with a URL and a tModel key.
 */
package com.tibco.repo.uddi;

import java.util.Properties;

public class Register
{

	public Register(java.util.Properties config_props)
		throws Exception
	{
	}
	
	public void initAuthToken() throws Exception
	{
	}
	
	public String create_business(String name)
		throws Exception
	{
		return null;
	}
	
	public String create_service(String business_key, String name)
		throws Exception
	{
		return null;
	}
	
	public String create_tmodel(String name)
		throws Exception
	{
		return null;
	}
	
	public String create_binding(String service_key, String name, String URL, String tModel_key)
		throws Exception
	{
		// Delegates with update_registry false; RepoRegister overrides this four-argument form, so
		// its calls never reach the five-argument one.
		return create_binding(service_key, name, URL, tModel_key, false);
	}
	
	public String create_binding(String service_key, String name, String URL, String tModel_key, boolean update_registry)
		throws Exception
	{
		return null;
	}
	
	public void update_binding(String binding_key, String tModel_name, String URL)		
	  throws Exception
	{
	}

	public void update_binding(String binding_key, String tModel_name, String URL, boolean update_registry)		
		throws Exception
	{
	}
}
