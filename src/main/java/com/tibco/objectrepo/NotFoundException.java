package com.tibco.objectrepo;

/**
 * Signals an exceptional condition that some item was looked for, but
 * was not found.
 **/

public class NotFoundException extends ObjectRepoException
{
  /**
   * @param message - error message.  Describe the circumstance of
   *  the failure.
   **/

  public NotFoundException(String message)
  {
    // No id is given, so getURI returns null.
    this(message,null);
  }


  /**
   * Constructor accepting the error message plus an identifier
   * denoting the item that was not found.
   * @param message - error message.  Describe the condition of the failure.
   * @param id - name or id of the thing you were looking for when you
   * failed to find it.
   */

  public NotFoundException(String message, String id)
  {
    // The id names the missing item; ObjectRepoException exposes it through getURI.
    this(message,id,null);
  }


  /**
   * Constructor accepting the error message plus an indentifier.
   * If the argument cause is not NULL, then the cause nested exception of
   * the resulting NotFoundException will have the value of cause.
   * @param message - error message.
   * @param id - identifier of the error.
   */

  public NotFoundException(String message, String id, Throwable cause)
  {
    // A null cause means printStackTrace prints only this exception.
    super(message,id,cause);
  }

};
