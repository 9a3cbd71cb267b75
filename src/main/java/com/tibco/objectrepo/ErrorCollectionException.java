package com.tibco.objectrepo;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

public class ErrorCollectionException extends ObjectRepoException
{
  /**
   * Kept in insertion order, which getErrors relies on to report errors first to last.
   */
  private LinkedList errors;


  /**
   * @param message - error message.
   **/

  public ErrorCollectionException(String message)
  {
    super(message);
    errors = new LinkedList();
  }


  /**
   * A null cause throws NullPointerException at getMessage.
   */
  public ErrorCollectionException(Throwable cause)
  {
    // The message is copied from the cause, and no URI is set.
    super(cause.getMessage(),null,cause);
    errors = new LinkedList();
    // The cause itself becomes the first collected error.
    addOne(cause);
  }


  /**
   * Each element must be a Throwable, or a ClassCastException is thrown after the earlier elements
   * were already added.
   */
  protected final void addMany(Iterator iterator)
  {
    while (iterator.hasNext()) addOne((Throwable) iterator.next());
  }


  /**
   * Appends an error; a null error is recorded as a placeholder exception.
   **/

  protected final void addOne(Throwable error)
  {
    // Nulls are replaced so that iteration never yields null.
    if (error == null) error = new Exception("null error");
    errors.addLast(error);
  }


  /**
   * Returns an iterator to the set of collected errors.
   * If errors were recorded with the collector then:
   *  <UL>
   *  <LI>The first recorded error is returned first</LI>
   *  <LI>Subsequent errors are returned in proper sequence.</LI>
   *  </UL>
   * If no errors were recorded then no errors are returned (i.e., you
   * get an iterator back but the iterator has an empty collection).
   *
   * @return an iterator of errors (of class Throwable).
   * @see com.tibco.objectrepo.ErrorCollectionExceptionIterator
   **/

  public final Iterator getErrors()
  {
    // Wrap the iterator in code that expands nested error collections and
    // guards against loops.  We give access to the list as an immutable list
    // so the caller cannot influence the sequences.
    return new ErrorCollectionExceptionIterator
                 (Collections.unmodifiableList(errors).iterator());
  }


  /**
   * Counts only direct entries, so a nested empty collection still makes this false.
   */
  public boolean isEmpty()
  {
    return errors.isEmpty();
  }

};
