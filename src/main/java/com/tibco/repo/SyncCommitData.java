/*
 * Declares two synchronization lookups: a CommitDataPack for an instance name and commit number,
 * and the ServerInfo.
 */
package com.tibco.repo;

import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.ServerInfo;

interface SyncCommitData {

	public CommitDataPack getFollowingCommitData(String instacename, final int commitNumber, Object context) throws RepoException;
	
	public ServerInfo getServerInfo() throws RepoException;
}
