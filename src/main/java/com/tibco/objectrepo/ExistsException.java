package com.tibco.objectrepo;

/**
 * Takes the optional id and cause through the shared ObjectRepoException constructor.
 */
public class ExistsException extends ObjectRepoException
{

  /**
   * @param message - error message.
   **/

  public ExistsException(String message)
  {
    // A missing id leaves getURI returning null.
    this(message,null);
  }

  /**
   * Constructor accepting the error message plus an indentifier.
   * @param message - error message.
   * @param id - identifier of the error.
   */

  public ExistsException(String message, String id)
  {
    this(message,id,null);
  }


  /**
   * Constructor accepting the error message plus an indentifier.
   * If the argument cause is not NULL, then the cause nested exception of
   * the resulting ExistsException will have the value of cause.
   * @param message - error message.
   * @param id - identifier of the error.
   * @param cause - the exception to construct from.
   */

  public ExistsException(String message, String id, Throwable cause)
  {
    super(message,id,cause);
  }

};
