package com.tibco.objectrepo;

/**
 * A null id and cause give an exception holding only a message.
 */
public class RepoSecurityException extends ObjectRepoException
{


  /**
   * Access failed because some users do not have the proper
   * credentials do perform the function.
   * @param message - error message
   **/

  public RepoSecurityException(String message)
  {
    this(message,null);
  }


  /**
   * @param message - error message
   * @param id - id or name of the object which is secured.  Or a
   * base path to secured objects.
   */

  public RepoSecurityException(String message, String id)
  {
    // The id may be one object or a base path covering several.
    this(message,id,null);
  }

  /**
   * Constructor accepting the error message plus an indentifier.
   * If the argument cause is not NULL, then the cause nested exception of
   * the resulting RepoSecurityException will have the value of cause.
   * @param message - error message
   * @param id - identifier of the error.
   */

  public RepoSecurityException(String message, String id, Throwable cause)
  {
    // A non-null cause is printed after this exception.
    super(message,id,cause);
  }

};
