/*
 * Abstract base for UDDI inquiry, built from a Properties set and holding a row limit, those
 * properties and an inquiry URL; its finders take a name, in some cases under a business or
 * service key, and return String arrays.
 */
package com.tibco.repo.uddi;

import java.util.Properties;

public abstract class Discoverer
{

	public Discoverer(java.util.Properties config_props)
		throws Exception
	{
	}	
	
	public int getMaxRows() { return 0; }
	
	public void setMaxRows(int max_rows) { }
	
	public Properties getConfigProperties() { return null; }
	
	public void setConfigProperties(Properties config_props) { }
		
	public String getInquiryURL() { return null; }
	
	public void setInquiryURL(String inquiry_URL) { }
	
	public String[] find_business(String name)
		throws Exception
	{
		return null;
	}

	public String[] find_service(String business_key, String name)
		throws Exception
	{
		return null;
	}
	
	public String[] find_tmodel(String name)
		throws Exception
	{
		return null;
	}
	
	public String[] find_binding(String service_key, String name)
		throws Exception
	{
		return null;
	}
	
	/**
	 * Package-private and abstract, so only subclasses in this package supply it.
	 */
	abstract void registerService(String service_key, String binding_key);
	
}
