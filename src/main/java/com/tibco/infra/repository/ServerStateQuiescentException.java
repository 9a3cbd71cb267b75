package com.tibco.infra.repository;

/**
 * exception thrown if the server is in quiescent mode and cannot process
 * the requested operation.
 */
public class ServerStateQuiescentException extends RepoException {
    /**
     * Carries a fixed message only.
     */
    public ServerStateQuiescentException() {
        super("Server in quiescent mode. It is not able to process this operation"); 
    }
}
