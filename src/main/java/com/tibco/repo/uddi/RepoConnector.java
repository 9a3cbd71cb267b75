/*
 * Holds what a repository server or client learns from UDDI: a business key, a tModel key, service
 * keys by name and binding keys by service key, plus lookups of repository URLs and server
 * registration. One constructor takes only an inquiry URL and the other adds a publisher URL.
 */
package com.tibco.repo.uddi;

import com.tibco.infra.repository.RepoException;

public class RepoConnector
{

	public RepoConnector(String inquiry_URL, String publisher_URL)
		throws RepoException
	{
	}
	
	public RepoConnector(String inquiry_URL)
		throws RepoException
	{
	}
	
	
	public String getElementFromNameToServiceKeyMap(String key) { return null; }
	
	public void setElementToNameToServiceKeyMap(String key, String value) { }
	
	public String[] getElementFromServiceKeyToBindingKeyMap(String key) { return null; }
	
	public void setElementToServiceKeyToBindingKeyMap(String key, String[] value) { }
	
	/**
	 * Takes one binding key, where the array setter above takes the whole set for a service key.
	 */
	public void setSingleItemToServiceKeyToBindingKeyMap(String key, String value) { }
	
	public String getBusinessKey() { return null; }
	
	public void setBusinessKey(String key) { }

	public String getTmodelKey() { return null; }

	public void setTmodelKey(String key) { }
	
	/**
	 * Two-dimensional, while getRepoUrl below answers a single ior_key with a one-dimensional
	 * array.
	 */
	public String[][] getKnownRepoUrls() 
	  throws RepoException
	{ return (String[][]) null; }

	public String[] getRepoUrl(String ior_key) 
	  throws RepoException
	{ return null; }

	public void registerServer(String name, String bootstrap_url, String serviceKey, boolean update_registry)
		throws RepoException
	{
	}

	private void registerServerInternal(String name, String bootstrap_url, String serviceKey, boolean update_registry)
		throws RepoException
	{
	}

	private boolean isStale(String ior_key, long lmt)
	{
		return false;
	}
	
	private static String normalizeUrl(String url)
	{
		return null;
	}
   
	private static boolean isValidKey(String key)
	{
		return false;
	}
   
	
}
