/*
 * Runs a CachedRepoClient against a local Server, cloning node data and marking itself a local
 * file instance. destroy tears the server down before the base class.
 */
package com.tibco.repo;

/**
 * A repository client for a memory based local server.
 */
public class MemoryRepoClient extends CachedRepoClient {

    public MemoryRepoClient(Server server) {
        super(server);
        cloneData = true;
        isLocalServer = true;
        mInstanceInfo.put("instanceType", "localFile");
    }

    @Override
    public void destroy() {

        if (null != server) {
            server.destroy();
        }

        super.destroy();
    }

    /**
     * Retrieve the currently cached CommitData.
     */
    CommitData getCommitDataFromCache() {
        // Returns null when there is no cache yet, otherwise the cached commit data for this
        // client's user.
        if (cache == null) {
            return null;
        }
        return cache.getCommitData(user);
    }

    /**
     * Drops the reference to the server.
     */
    public void clearServer() {
        // After this call, destroy no longer destroys that server.
        server = null;
    }
}
