package com.tibco.objectrepo;

import java.util.Iterator;

/**
 * An error collection exception that simply allows a user to feed it
 * with a set of error objects.  This is useful for those who wish to
 * implement multi-error reporting without extending the
 * error collection class themselves.
 **/

public class ExtensibleErrorCollectionException extends ErrorCollectionException
{
  /**
   * Starts with an empty collection.
   */
  public ExtensibleErrorCollectionException(String msg)
  {
    super(msg);
  }

  public ExtensibleErrorCollectionException(Throwable cause)
  {
    // The cause is collected as the first error.
    super(cause);
  }

  public void addError(Throwable t)
  {
    // A null error is stored as a placeholder exception.
    super.addOne(t);
  }

  public void addErrors(Iterator it)
  {
    super.addMany(it);
  }

};
