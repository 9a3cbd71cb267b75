package com.tibco.objectrepo;

/**
 * Exception which signals that the action is not allowed.
 **/

public class NotAllowedException extends ObjectRepoException
{

  /**
   * @param message - error message.
   **/

  public NotAllowedException(String message)
  {
    // Chains down to the three-argument form with a null id and cause.
    this(message,null);
  }

  /**
   * Constructor accepting the error message plus an indentifier.
   * @param message - error message.
   * @param id - identifier of the error.
   */

  public NotAllowedException(String message, String id)
  {
    this(message,id,null);
  }


  /**
   * Constructor accepting the error message plus an indentifier.
   * If the argument cause is not NULL, then the cause nested exception of the
   * resulting NotAllowedException will have the value of cause.
   * @param message - error message.
   * @param id - identifier of the error.
   * @param cause the exception to build from
   */

  public NotAllowedException(String message, String id, Throwable cause)
  {
    // Subclasses such as AccessDeniedException pass their arguments through here.
    super(message,id,cause);
  }

};
