package com.tibco.repo;

import com.tibco.infra.repository.RepoException;

/**
 * Checks that the application client did a sync call 
 * before attempting to commit a change set.
 */
interface CheckSyncCommitData
{

    /**
     * check to ensure that the client has done a sync
     * since a (global) lock operation was last done on the 
     * client object. 
     *
     * @param userName check on the user name of an 
     * application client object
     * @param lockSyncCount the lockSyncCount as it 
     * existed on an action before this action.
     *
     * @throws RepoException if the client has not done a sync all 
     * between the operations.
     **/
    void checkSyncCommitData(String userName, int lockSyncCount)
	    throws RepoException;


    /**
     * get a security context object associated with this operation
     * @return The context corresponding to the object being acted upon.
     */
    public Object getSecurityContext();
		   
};
