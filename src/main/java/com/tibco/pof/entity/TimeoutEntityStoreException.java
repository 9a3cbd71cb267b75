/*
 * A ServerNotAvailableException raised for a timeout, keeping the given message and cause.
 */
package com.tibco.pof.entity;

import com.tibco.runtime.pool.ServerNotAvailableException;

/**
 * Denotes that a timeout has occurred.
 */
public class TimeoutEntityStoreException extends ServerNotAvailableException
{

    public TimeoutEntityStoreException( String message, Throwable cause )
    {
        super( message, cause );
    }

}
