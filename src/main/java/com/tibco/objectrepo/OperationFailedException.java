package com.tibco.objectrepo;

/**
 * An operation failure.
 **/

public class OperationFailedException extends ObjectRepoException
{
  /**
   * @param message - error message
   **/

  public OperationFailedException(String message)
  {
    this(message,null);
  }

  /**
   * Constructor accepting the error message plus an indentifier.
   * @param message - error message.
   * @param id - identifier of the error.
   */

  public OperationFailedException(String message, String id)
  {
    this(message,id,null);
  }


  /**
   * Constructor accepting the error message plus an indentifier.
   * If the argument cause is not NULL, then the cause nested exception of
   * the resulting OperationFailedException will have the value of cause.
   * @param message - error message
   * @param id - identifier of the error.
   */

  public OperationFailedException(String message, String id, Throwable cause)
  {
    super(message,id,cause);
  }


  /**
   * Appends the URI only when one was given, as in "<super text> URI=<id>".
   */
  public String toString()
  {
    StringBuffer ret = new StringBuffer();
    ret.append(super.toString());
    if (getURI() != null )
    {
      ret.append(" URI=");
      ret.append(getURI());
    }
    return ret.toString();
  }

};
