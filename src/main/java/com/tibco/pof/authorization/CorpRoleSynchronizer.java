/*
 * Declares the service that brings roles in line with the configured corporate repositories,
 * together with the CorpRuntime lifecycle. CorpRoleImporter gets it from the authorization domain
 * and calls the no-argument synchronizeRoles; the overload adds a time window string and a verbose
 * flag.
 */
package com.tibco.pof.authorization;

import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.tibrv.TibrvFtMemberCallback;

/**
 * Both synchronizeRoles forms may fail on the repository connection or on entity syntax, locking
 * or storage, so callers must handle all four checked exceptions.
 */
public interface CorpRoleSynchronizer
extends CorpRuntime {
	/**
	 * This Method gets the Members for the RVFT
	 */
	public TibrvFtMemberCallback getRvFtCallbackHandler();

	/**
	 * Synchronizes corp roles according to the configuration settings of the corporate repositories.  This
     * method is thread-safe.
     *
	 * @throws ServerNotAvailableException raised when unable to connect to repository
	 */
	void synchronizeRoles()
		throws ServerNotAvailableException, 
				EntityInvalidSyntaxException, 
				EntityLockedException, EntityStoreException;
	
	/**
	 * Synchronizes corp roles according to the configuration settings of the corporate repositories.
     * This method is thread-safe.
     *
     * @param timeWindow time window of synchronization
	 * @param verbose should be verbose or not
	 * @throws ServerNotAvailableException raised when unable to connect to repository
	 */
	void synchronizeRoles(String timeWindow, boolean verbose)
		throws ServerNotAvailableException, 
				EntityInvalidSyntaxException, 
				EntityLockedException, EntityStoreException;
}
