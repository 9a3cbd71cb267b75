/*
 * Unchecked exception that either carries a message ID with arguments resolved against the
 * "POFMessages" bundle, or holds another throwable's text as a plain message.
 */
package com.tibco.pof.entity;

import com.tibco.util.exception.LocalizedException;
import com.tibco.util.exception.LocalizedRuntimeException;

import java.util.Locale;

/**
 * The unchecked exception thrown when trouble is detected with POf plugins
 * 
 */

public class EntityRuntimeException extends LocalizedRuntimeException
{
    public EntityRuntimeException(String msgId)
    {
        super(msgId, null, null, null);
    }
    
    public EntityRuntimeException(Throwable t)
    {
        this("POF", t);
    }
    
    public EntityRuntimeException(String msgId, Throwable t)
    {
        // The message is the cause's toString() and t becomes the cause, so t must be non-null.
        super(t.toString());
        this.setCause(t);
    }

    public EntityRuntimeException(String msgId, Object[] args)
    {
        this(Locale.getDefault(), msgId, args);
    }

    public EntityRuntimeException(Locale loc, String msgId, Object[] args)
    {
        super("POFMessages", loc, msgId, args);
    }

    public String getMessage(Locale loc)
    {
        // With no message ID, the plain message is returned. Otherwise the "POFMessages" text for
        // the ID is formatted with the stored arguments in the requested locale.
        if (mMsgID == null)
        {
            return getMessage(); 
        }
        else
            return LocalizedException.getAdapterSDKFormattedMessage
                ("POFMessages",
                 loc, 
                 mMsgID, 
                 mArgs 
                 );
    }
}
