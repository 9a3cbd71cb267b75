package com.tibco.pof.entity;

/**
 * The unchecked exception thrown when trouble is detected with POf plugins
 * 
 */

public class EntityStoreException extends EntityRuntimeException
{
    /**
     * The message comes from t, so t must not be null.
     */
    public EntityStoreException(String msgId, Throwable t)
    {
        super(msgId, t);
    }

    public EntityStoreException(String msgId, Object[] args)
    {
        super(msgId, args);
    }
    
    /**
     * Passes msgId only, with no arguments or cause.
     */
    public EntityStoreException(String msgId)
    {
        super(msgId);
    }
}
