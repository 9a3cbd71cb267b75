package com.tibco.pof.entity;

import java.util.Locale;

/**
 * The exception thrown when trouble is detected with POf plugins
 * 
 */

public class EntityInvalidSyntaxException extends EntityException
{
    /**
     * The message is resolved in the default locale captured at construction.
     */
    public EntityInvalidSyntaxException(String msgId, Object[] args)
    {
        this(Locale.getDefault(), msgId, args);
    }

    public EntityInvalidSyntaxException(Locale loc, String msgId, Object[] args)
    {
        super(loc, msgId, args);
    }
}
