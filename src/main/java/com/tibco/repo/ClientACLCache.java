package com.tibco.repo;

import com.tibco.infra.repository.PermissionInfo;

/** This class caches permissions given per client.
*
*/

public class ClientACLCache {

	public static final int NONE = -1;
	public static final int ADD = 1;
	public static final int DELETE = 2;
	public static final int UPDATE = 3;

	static final int READ_INDEX = 0;
	static final int WRITE_INDEX = 1;
	static final int NB_PRIV = 2;
		
	public ClientACLCache(PermissionInfo[] acls,int setOrExceptVal) {

		updateCache(acls, setOrExceptVal);
	}


	/**
	 *  update the cache for the specified read, write & custom permissions.
	 *  Permissions without a privilege are skipped.
	 *
	 * @param acls, a permission info including the permission and credential of the acl
	 * @param setOrExceptVal, existing ACL or ACL exception values
	 */
	public synchronized void updateCache(PermissionInfo[] acls,int setOrExceptVal) {

		/**
		 *  Dispatch in the right acl cache.
		 */
		for ( int i=0; i<acls.length; i++ ) {

			// Each privilege string picks a cache: "|Read" and "|Write" have fixed slots, and any
			// other privilege has its own custom entry.
			if (acls[i].getPriv() == null) continue;

			if ( acls[i].getPriv().equals("|Read")){
				
				if (readCache == null) 
					readCache = new RWACLCache(acls[i], setOrExceptVal);
				else
					// update the cache
					readCache.update(acls[i],setOrExceptVal);

			} else if ( acls[i].getPriv().equals("|Write")) {

				if (writeCache == null) 
					writeCache = new RWACLCache(acls[i], setOrExceptVal);
				else
					// update the cache
					writeCache.update(acls[i],setOrExceptVal);
			}
			else {

				// Allocate the array of cache on the first demand
				if (customCaches == null ) {
					customCaches = new RWACLCache[1];
					customCaches[0] = new RWACLCache(acls[i], setOrExceptVal);					
				}
				else {
					// look if the custom privilege pattern exists
					boolean found = false;
					// Custom caches are matched by exact privilege string, so each privilege has
					// at most one entry. A new privilege grows the array by one, copying the
					// existing entries.
					for ( int j=0; j< customCaches.length; j++ ) {
						if ( acls[i].getPriv().equals(customCaches[j].getAcl().getPriv())) {
						
							// update the cache
							customCaches[j].update(acls[i],setOrExceptVal);
							found = true;
							break;
						}
					}

					if ( found == false ) {				
						RWACLCache[] oldCache = customCaches;
						customCaches = new RWACLCache[oldCache.length + 1];
						for ( int k = 0; k< oldCache.length; k++)
							customCaches[k] = oldCache[k]; 
						customCaches[oldCache.length] = new RWACLCache(acls[i], setOrExceptVal);					
					}
				}
			}
		}
		return;
	}


    /**
	 * Get a cached acl info
	 * 
	 * @param priv the privilege of the acl
	 * 
	 * @return null if not found, else the permission info cached 
	 *        
	 */
	public synchronized PermissionInfo getAcl(String priv)
	{
		if ( priv == null )return null;

		if (priv.equals("|Read")) {
		    if ( readCache == null ) return null;
			return readCache.getAcl();
		}
		else if (priv.equals("|Write")) {
			if (writeCache == null) return null;
			return writeCache.getAcl();
		}
		else {
			if ( customCaches != null) {
				for ( int i=0; i< customCaches.length; i++ ) {
					if (priv.equals(customCaches[i].getAcl().getPriv())) {
						return customCaches[i].getAcl();
					}
				}
			}
		}
		return null;
	}

    /**
	 * Get all custom acls in the cache
	 * 
	 * 
	 * @return empty PermissionInfo array when nothing is found else 
	 * a PermissionInfo array containing the client acl list
	 */
	public synchronized PermissionInfo[] getAllCustomAcl()
	{
		// Returns an empty array, never null, when no custom privilege is cached.
		if (customCaches == null) return new PermissionInfo[0];
		PermissionInfo[] result = new PermissionInfo[customCaches.length];
		for ( int i=0; i<customCaches.length; i++) {
			result[i] = customCaches[i].getAcl();
		} 
		return result;
	}

    /**
	 * Get the value of the first exception for an ACL
	 * 
	 * @param  priv the acl privilege.
	 * 
	 * @return  the value of the setOrExceptVal on the first acl element
	 *        
	 */
	public synchronized int getFirstAction (String priv)
	{
		return getActionIndex (priv, true); 
	}

    /**
	 * Get the value of the last exception for an ACL
	 * 
	 * @param  priv the acl privilege.
	 * 
	 * @return  the value of the setOrExceptVal on the last acl element
	 *        
	 */
	public synchronized int getLastAction (String priv)
	{
		return getActionIndex (priv, false);
	}

	/**
	 * NONE is returned for a null privilege and for any privilege with no cache yet; otherwise the
	 * result is the recorded first or last setOrExceptVal.
	 */
	private synchronized int getActionIndex (String priv, boolean first)
	{
		if (priv == null) return NONE;

		if ( priv.equals("|Read")){
		    if ( readCache == null ) return NONE;
			if (first)
				return readCache.mFirstAction;
			else 
				return readCache.mLastAction;
		} else if (priv.equals("|Write")) {
			if (writeCache == null) return NONE;
			if (first)
				return writeCache.mFirstAction;
			else 	
				return writeCache.mLastAction;
		}
		else {

			if ( customCaches != null) {

				for ( int i=0; i< customCaches.length; i++ ) {
					if (priv.equals(customCaches[i].getAcl().getPriv())) {
						if (first)
							return customCaches[i].mFirstAction;
						else 	
							return customCaches[i].mLastAction;
						}
				}
			}
		}
		return NONE;
	}

	// Cache for the read access per client
	private RWACLCache readCache = null;	
	
	// Cache for the write access per client
	private RWACLCache writeCache = null;	

	// Cache for custom access per client
	private RWACLCache[] customCaches = null;
 }
