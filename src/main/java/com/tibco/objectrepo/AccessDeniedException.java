package com.tibco.objectrepo;

/**
 * Denied access is a kind of NotAllowedException, so handlers for that class catch this one too.
 */
public class AccessDeniedException extends NotAllowedException
{
  /**
   * @param message - error message.
   **/

  public AccessDeniedException(String message)
  {
    super(message);
  }

  /**
   * Constructor accepting the error message plus an indentifier.
   * @param message - error message.
   * @param id - identifier of the error.
   */

  public AccessDeniedException(String message, String id)
  {
    // The id is passed up to ObjectRepoException, which stores it as the URI.
    super(message,id);
  }


  /**
   * Constructor accepting the error message plus an indentifier.
   * If the argument cause is not NULL, then the cause nested exception of
   * the resulting AccessDeniedException will have the value of cause.
   * @param message - error message.
   * @param id - identifier of the error.
   * @param cause - the exception to construct from
   */

  public AccessDeniedException(String message, String id, Throwable cause)
  {
    // The cause is kept by ObjectRepoException and printed after this exception's own stack trace.
    super(message, id, cause);
  }

};
