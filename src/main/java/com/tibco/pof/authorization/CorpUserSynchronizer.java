/*
 * Declares the service that brings users in line with the corporate repositories, together with
 * the CorpRuntime lifecycle; CorpUserImporter gets it from the authorization domain.
 */
package com.tibco.pof.authorization;

import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.tibrv.TibrvFtMemberCallback;

public interface CorpUserSynchronizer
extends CorpRuntime {
	/**
	 * This Method gets the Members for the RVFT
	 */
	public TibrvFtMemberCallback getRvFtCallbackHandler();

	/**
	 * Synchronizes corp users according to the configuration parameters of the corporate repositories.
	 *
	 * @throws ServerNotAvailableException
	 */
	void synchronizeCorpUsers()
		throws ServerNotAvailableException, 
				EntityInvalidSyntaxException, 
				EntityLockedException, EntityStoreException;

	/**
	 * CorpUserImporter passes its -clean flag here, which defaults to false.
	 */
	void synchronizeCorpUsers(boolean cleanup)
		throws ServerNotAvailableException, 
				EntityInvalidSyntaxException, 
				EntityLockedException, EntityStoreException;

	/**
	 * CorpUserImporter.cleanupRemovedUsers calls this directly, without a synchronization pass.
	 */
	void cleanupRemovedUsers()
	throws ServerNotAvailableException, 
			EntityInvalidSyntaxException, 
			EntityLockedException, EntityStoreException;
}
