package com.tibco.infra.repository;

/**
 * exception thrown if an API for write operations is executed in read-only mode for 
 * the Server Store instances.
 */
public class ServerStateReadOnlyException extends Exception {
    /**
     * Plain Exception, not RepoException, so catch blocks for RepoException do not see it.
     */
    public ServerStateReadOnlyException() {
        super("Server in read_only mode. Use the repository manager GUI for changing " +
                " the server state. Attempts to acquire locks and perform writes " +
                " will not succeed. ");
    }
    
}
