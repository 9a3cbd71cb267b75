/*
 * Checked MException subtype for timeouts that adds no state or behaviour. Every constructor
 * passes its error code and message arguments, or another timeout exception, straight to the
 * matching MException constructor.
 */
package com.tibco.sdk;

public class MTimeoutException extends MException
{
  /**
   * No error code or message arguments.
   */
  public MTimeoutException()
  {
    super();
  }

  /**
   * Copies another timeout exception through MException's copy constructor.
   */
  public MTimeoutException(MTimeoutException e)
  {
    super(e);
  }

  /**
   * The error code selects the message, and the variants below add up to seven formatting
   * arguments.
   */
  public MTimeoutException(String errorCode)
  {
    super(errorCode);
  }

  public MTimeoutException(String errorCode, Object arg1)
    {
      super(errorCode, arg1);
    }


  public MTimeoutException(String errorCode, Object arg1, Object arg2)
    {
      super(errorCode, arg1, arg2);
    }

  public MTimeoutException(String errorCode,
                            Object arg1, Object arg2, Object arg3)
    {
      super(errorCode, arg1, arg2, arg3);
    }

  public MTimeoutException(String errorCode,
                            Object arg1, Object arg2, Object arg3,
                            Object arg4)
    {
      super(errorCode, arg1, arg2, arg3, arg4);
    }

  public MTimeoutException(String errorCode,
                            Object arg1, Object arg2, Object arg3,
                            Object arg4, Object arg5)
    {
      super(errorCode, arg1, arg2, arg3, arg4, arg5);
    }

  public MTimeoutException(String errorCode,
                            Object arg1, Object arg2, Object arg3,
                            Object arg4, Object arg5, Object arg6)
    {
      super(errorCode, arg1, arg2, arg3, arg4, arg5, arg6);
    }

  public MTimeoutException(String errorCode,
                            Object arg1, Object arg2, Object arg3,
                            Object arg4, Object arg5, Object arg6,
                            Object arg7)
    {
      super(errorCode, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

  /**
   * Array form for any number of arguments.
   */
  public MTimeoutException(String errorCode, Object[] args)
    {
      super(errorCode, args);
    }
}
