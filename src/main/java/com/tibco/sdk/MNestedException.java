/*
 * An MException that also carries a causing Throwable. Each constructor passes the error code and
 * up to seven message arguments, or an array, to the matching MException constructor, then stores
 * the cause. getMessage joins the parent's message with the cause's message, and isErrorCode0513
 * lets callers test a caught exception for one specific code.
 */
package com.tibco.sdk;

public class MNestedException extends MException
{
    // --- public constructors ---

    public MNestedException(Throwable cause)
    {
        // No error code is given here, so when a cause is present it supplies the whole text that
        // getMessage returns.
        super();
        this.cause = cause;
    }

    public MNestedException(String errorCode, Throwable cause)
    {
        super(errorCode);
        this.cause = cause;
    }

    public MNestedException(String errorCode, Throwable cause, Object arg1)
    {
        super(errorCode, arg1);
        this.cause = cause;
    }

    public MNestedException(String errorCode, Throwable cause,
                            Object arg1, Object arg2)
    {
        super(errorCode, arg1, arg2);
        this.cause = cause;
    }

    public MNestedException(String errorCode, Throwable cause,
                            Object arg1, Object arg2, Object arg3)
    {
        super(errorCode, arg1, arg2, arg3);
        this.cause = cause;
    }

    public MNestedException(String errorCode, Throwable cause,
                            Object arg1, Object arg2, Object arg3, Object arg4)
    {
        super(errorCode, arg1, arg2, arg3, arg4);
        this.cause = cause;
    }

    public MNestedException(String errorCode, Throwable cause,
                            Object arg1, Object arg2, Object arg3, Object arg4,
                            Object arg5)
    {
        super(errorCode, arg1, arg2, arg3, arg4, arg5);
        this.cause = cause;
    }

    public MNestedException(String errorCode, Throwable cause,
                            Object arg1, Object arg2, Object arg3, Object arg4,
                            Object arg5, Object arg6)
    {
        super(errorCode, arg1, arg2, arg3, arg4, arg5, arg6);
        this.cause = cause;
    }

    public MNestedException(String errorCode, Throwable cause,
                            Object arg1, Object arg2, Object arg3, Object arg4,
                            Object arg5, Object arg6, Object arg7)
    {
        super(errorCode, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
        this.cause = cause;
    }

    /**
     * Takes any number of message arguments as an array, for callers needing more than the
     * seven-argument forms.
     */
    public MNestedException(String errorCode, Throwable cause, Object[] args)
    {
        super(errorCode, args);
        this.cause = cause;
    }


    /**
     * Returns the cause exactly as it was passed to the constructor, null included.
     */
    public Throwable getNestedException()
    {
        return this.cause;
    }


    // --- overridden methods ---

    public String getMessage()
    {
        // The two messages are joined with no separator. For example, a parent message "Send
        // failed: " and a cause message "timeout" give "Send failed: timeout". With neither a
        // parent message nor a cause, the result is the empty string.
        String mess = super.getMessage();
        if (mess == null)
        {
            return (this.cause == null ? "" : this.cause.getMessage());
        }

        return (mess + (this.cause == null ? "" : this.cause.getMessage()));
    }


    // --- public static methods ---

    // Returns true if the exception is an MNestedException with error code AESDKJ-0513.
    public static boolean isErrorCode0513(Exception ex)
    {
        // Anything that is not an MNestedException, including null, is reported as not matching.
        if ( ! (ex instanceof MNestedException) )
        {
            return false;
        }

        MNestedException mnestedException = (MNestedException)ex;
        return mnestedException.getErrorCode().equals("AESDKJ-0513");
    }


    // --- instance variables ---

    Throwable cause;
}
