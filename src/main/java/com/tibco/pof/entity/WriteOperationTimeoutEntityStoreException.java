package com.tibco.pof.entity;

/**
 * Denotes that a timeout has occurred while performing a write operation.
 *
 * <p>SEE: {@link TimeoutEntityStoreException}.</p>
 */
public class WriteOperationTimeoutEntityStoreException extends TimeoutEntityStoreException
{

    /**
     * Timeout that happened during a write operation; it is also reported as the server being
     * unavailable.
     */
    public WriteOperationTimeoutEntityStoreException( String message, Throwable cause )
    {
        super( message, cause );
    }

}
