package com.tibco.objectrepo;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Keeps its own cause field and overrides getCause, so the cause is never passed to the Exception
 * constructor.
 */
public abstract class ObjectRepoException extends Exception
{

  // Underlying cause of the exception.
  private Throwable cause;

  // The URI that caused the action.
  private String uri;

  /**
   * @param message - error message
   **/

  public ObjectRepoException(String message)
  {
    this(message,null,null);
 }


  /**
   * Constructor accepting the error message plus an indentifier.
   * @param message - error message
   * @param id - identifier of the error
   */

  public ObjectRepoException(String message, String id)
  {
    this(message,id,null);
  }


  /**
   * Constructor accepting the error message plus a given identifier.
   * If the argument cause is not NULL, then the cause nested exception of
   * the resulting ObjectRepoException will have the value of cause.
   * @param message - error message
   * @param id - identifier of the error.
   * @param cause the exception to build from.
   */

  public ObjectRepoException(String message, String id, Throwable cause)
  {
    super(message);
    // The id argument is the value getURI returns.
    this.uri = id;
    this.cause = cause;
  }

  /**
   * Prints this exception and its underlying cause to System.err.
   **/

  public final void printStackTrace()
  {
    // Routes through the PrintStream overload so the cause is printed as well.
    printStackTrace(System.err);
  }

  /**
   * Prints this exception and, if present, its underlying cause.
   **/

  public final void printStackTrace(PrintStream s)
  {
    // Output for a cause looks like this trace, then "Underlying cause:", then the cause's trace.
    super.printStackTrace(s);
    if (cause != null)
    {
      s.println("Underlying cause:");
      cause.printStackTrace(s);
    }
  }


  /**
   * Prints this exception and, if present, its underlying cause.
   **/

  public final void printStackTrace(PrintWriter s)
  {
    super.printStackTrace(s);
    if (cause != null)
    {
      s.println ("Underlying cause:");
      cause.printStackTrace(s);
    }
  }


  /**
   * @return the unified resource identifier associated with this error.
   **/

  public String getURI()
  {
    return uri;
  }


  /**
   * The blessed way to get to the cause of the exception.
   **/

  public Throwable getCause()
  {
    // Returns the stored field, which is null unless a cause was given.
    return cause;
  }

};
