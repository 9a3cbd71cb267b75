package com.tibco.infra.repository;

/**
 * This exception is thrown when the server does not respond to a write operation
 * in time.
 */

public class WriteOperationRepoTimeoutException extends RepoTimeoutException {
    /**
     * Public so callers can recognise the default text.
     */
    public static final String DEFAULT_EXCEPTION_MESSAGE="Server not responding for write-operation";
    public WriteOperationRepoTimeoutException() {
        super(DEFAULT_EXCEPTION_MESSAGE);
    }
}
