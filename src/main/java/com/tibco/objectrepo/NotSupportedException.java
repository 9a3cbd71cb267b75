package com.tibco.objectrepo;

/**
 * Signals that an operation is not supported.
 **/

public class NotSupportedException extends ObjectRepoException
{
  /**
   * @param message - error message.
   **/

  public NotSupportedException(String message)
  {
    // Delegates with no id and no cause.
    this(message,null);
  }


  /**
   * @param message - error message.
   * @param id - name or id of the resource to which access is desired.
   */

  public NotSupportedException(String message, String id)
  {
    // The id names the resource and is stored as the URI.
    this(message,id,null);
  }


  /**
   * Constructor accepting the error message plus an indentifier.
   * If the argument cause is not NULL, then the cause nested exception of
   * the resulting NotSupportedException will have the value of cause.
   * @param message - error message.
   * @param id - identifier of the error.
   */

  public NotSupportedException(String message, String id, Throwable cause)
  {
    // A non-null cause is printed after this exception under "Underlying cause:".
    super(message,id,cause);
  }

};
