package com.tibco.pof.admindomain;

/**
 * A Public Key cache
 */
public interface PublicKeyCache {

	/**
	 * Add a key to the cache
	 * @param appName The name of the application
	 * @param encodedKey the encoded key
	 */
	public void addKey(String appName, String encodedKey);
	
	/** 
	 * Remove a key from the cache
	 * @param app The name of the application
	 * @return the encoded key
	 */
	public String remove(String app);
	
	/**
	 * Get the public key from the cache
	 * @param appName The name of the application
	 * @return the encoded key
	 */
	public String getPubicKey(String appName);
	
}
