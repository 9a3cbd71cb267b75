/*
 * An unchecked MRuntimeException that adds no state. Each constructor forwards its error code, and
 * the optional argument, to the parent constructor.
 */
package com.tibco.sdk;

public class MRestrictedMethodException extends MRuntimeException
{
    public MRestrictedMethodException()
    {
        this((String)null);
    }
    public MRestrictedMethodException(String errorCode)
    {
        super(errorCode);
    }
    public MRestrictedMethodException(String errorCode, Object arg1)
    {
        super(errorCode, arg1);
    }
}
