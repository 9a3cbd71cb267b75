package com.tibco.pof.authorization;

import com.tibco.pof.entity.EntityRuntimeException;

import java.util.Locale;

/**
 * This is a runtime exception, so authentication failures propagate without throws clauses. Every
 * constructor routes through a message key so the text can be localized.
 */
public class AuthenticationException extends EntityRuntimeException
{
    /**
     * Constructs an <tt>AuthenticationException</tt> object with an error message key
     * and arguments for the error message.
     *
     * @param messageKey
     *        A <tt>String</tt> object that is the message key for an error message.
     *
     * @param messageArguments
     *        An array of <tt>Object</tt> objects. 
     *        
     *        These objects are the arguments for the error message 
     *        associated with the message key.
     */
    public AuthenticationException(
        String messageKey,
        Object[] messageArguments)
    {
        super(messageKey, messageArguments);
    }

    /**
     * Constructs an <tt>AuthenticationException</tt> object 
     * with an error message key.
     *
     * @param messageKey
     *        A <tt>String</tt> object that is the message key for an error message.
     */
    public AuthenticationException(String messageKey)
    {
        // An empty argument array is passed instead of null, so message formatting always receives
        // an array.
        super(messageKey, new String[0]);
    }

    /**
     * Constructs an <tt>AuthenticationException</tt>
     * object with the message key <tt>POF-12004</tt>, the specified text
     * as its message argument and the specified cause.
     *
     * @param exception
     *        - The text used as the argument for the error message.
     *
     * @param cause
     *        - The cause of this exception.
     */
    public AuthenticationException(
            String exception,
            Throwable cause)
    {
        // The supplied text becomes the single argument of the fixed key POF-12004, not the
        // message key itself.
        super("POF-12004", new Object[] {exception});
        // The cause is attached after construction because the super constructor takes no
        // Throwable.
        this.setCause(cause);
    }
    
    /**
     * Constructs an <tt>AuthenticationException</tt>
     * object with the specified message key, the specified text
     * as its message argument and the specified cause.
     *
     * @param exception
     *        - The text used as the argument for the error message.
     *
     * @param cause
     *        - The cause of this exception.
     *
     * @param messageKey
     *        - The message key for the error message.
     */
    public AuthenticationException(
            String exception,
            Throwable cause,
            String messageKey)
    {
        // This is the same as the POF-12004 constructor except that the caller chooses the key.
        super(messageKey, new Object[] {exception});
        this.setCause(cause);
    }
    
    /**
     * Constructs a <tt>AuthenticationException</tt> object that identifies the error message 
     * to display and an array 
     * <TT>Objects</TT> 
     * that are the arguments for the message. The message is translated for the
     * first locale of the request context, or the default locale if the context
     * has none.
     *
     * @param messageContext
     *        A <tt>RequestContext</tt> object that contains the locale.
     * 
     * @param messageID
     *        A <tt>String</tt> object identifying the message ID for the message.
     * 
     * @param messageArguments
     *        An array of <tt>Object</tt> objects. 
     * 
     *        These objects are the arguments for the error message 
     *        associated with the message key.
     */
	
	public AuthenticationException(final RequestContext messageContext,
			String					messageID, 
			Object					messageArguments[])
	{
		// A null context, null locale list or empty locale list all fall back to the JVM default
		// locale. Otherwise the first locale, at index 0, is used.
		super((messageContext == null) || (messageContext.getLocales() == null) || (messageContext.getLocales().size() == 0)? Locale.getDefault() : (Locale)messageContext.getLocales().get(0), messageID, messageArguments);
	}
}
