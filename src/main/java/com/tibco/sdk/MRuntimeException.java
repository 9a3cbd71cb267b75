/*
 * Unchecked exception keyed by an error code. Each constructor looks the code up in
 * MMessageBundle: when the bundle knows it, the formatted bundle text with the given arguments
 * becomes the message, otherwise the code itself does. The code stays available through
 * getErrorCode, and appendMessage adds text that getMessage places after the base message.
 */
package com.tibco.sdk;

public class MRuntimeException extends RuntimeException
{
    // --- public constructors ---

    public MRuntimeException()
    {
        // Delegates with a null error code, so getErrorCode returns null.
        this((String)null);
    }

    public MRuntimeException(String errorCode)
    {
        // The error code is kept separately from the message text, so callers can test the code
        // even when the message was replaced by bundle text.
        super((MMessageBundle.isValidMessage(errorCode) ? MMessageBundle.getMessage(errorCode) : errorCode));
        this.errorCode = errorCode;
    }


    public MRuntimeException(String errorCode, Object arg1)
    {
        super((MMessageBundle.isValidMessage(errorCode) ? MMessageBundle.getMessage(errorCode, arg1) : errorCode));
        this.errorCode = errorCode;
    }


    public MRuntimeException(String errorCode, Object arg1, Object arg2)
    {
        super((MMessageBundle.isValidMessage(errorCode) ? MMessageBundle.getMessage(errorCode, arg1, arg2) : errorCode));
        this.errorCode = errorCode;
    }

    public MRuntimeException(String errorCode,
                             Object arg1, Object arg2, Object arg3)
    {
        super((MMessageBundle.isValidMessage(errorCode) ? MMessageBundle.getMessage(errorCode, arg1, arg2, arg3) : errorCode));
        this.errorCode = errorCode;
    }

    public MRuntimeException(String errorCode,
                             Object arg1, Object arg2, Object arg3,
                             Object arg4)
    {
        super((MMessageBundle.isValidMessage(errorCode) ? MMessageBundle.getMessage(errorCode, arg1, arg2, arg3, arg4) : errorCode));
        this.errorCode = errorCode;
    }

    public MRuntimeException(String errorCode,
                             Object arg1, Object arg2, Object arg3,
                             Object arg4, Object arg5)
    {
        super((MMessageBundle.isValidMessage(errorCode) ? MMessageBundle.getMessage(errorCode, arg1, arg2, arg3, arg4, arg5) : errorCode));
        this.errorCode = errorCode;
    }

    public MRuntimeException(String errorCode,
                             Object arg1, Object arg2, Object arg3,
                             Object arg4, Object arg5, Object arg6)
    {
        super((MMessageBundle.isValidMessage(errorCode) ? MMessageBundle.getMessage(errorCode, arg1, arg2, arg3, arg4, arg5, arg6) : errorCode));
        this.errorCode = errorCode;
    }

    public MRuntimeException(String errorCode,
                             Object arg1, Object arg2, Object arg3,
                             Object arg4, Object arg5, Object arg6,
                             Object arg7)
    {
        super((MMessageBundle.isValidMessage(errorCode) ? MMessageBundle.getMessage(errorCode, arg1, arg2, arg3, arg4, arg5, arg6, arg7) : errorCode));
        this.errorCode = errorCode;
    }

    /**
     * Array form for argument lists longer than the seven-argument overloads cover.
     */
    public MRuntimeException(String errorCode, Object[] args)
    {
        super((MMessageBundle.isValidMessage(errorCode) ? MMessageBundle.getMessage(errorCode, args) : errorCode));
        this.errorCode = errorCode;
    }


    public MRuntimeException(MRuntimeException e)
    {
        // Copies the full message, including any appended suffix, into the new base message. The
        // copy therefore starts with no suffix of its own but prints the same text.
        super(e.getMessage());
        this.errorCode = e.getErrorCode();
    }


    // --- public instance methods ---
    public String getErrorCode()
    {
        return this.errorCode;
    }

    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    // --- overridden methods ---
    public String getMessage()
    {
        // The suffix is added after the base message. For example, base "Connection lost" with
        // suffix " (retrying)" gives "Connection lost (retrying)". With no base message, only the
        // suffix is returned, or the empty string if there is none.
        String mess = super.getMessage();

        // Append the stored suffix onto the message
        String log_mess = ((this.messageSuffix == null) ? "" : this.messageSuffix);
        if ( mess == null )
          return log_mess;
        else
          return mess + log_mess;
    }

    public void appendMessage(String s)
    {
        // Null is ignored, and repeated calls accumulate: appending " A" then " B" yields the
        // suffix " A B".
        if(null == s) return;
        this.messageSuffix = ( (this.messageSuffix == null) ? (s) : (this.messageSuffix + s) );
    }

    // --- instance variables ---
    String errorCode;
    String messageSuffix = null; // text appended to the message
}
