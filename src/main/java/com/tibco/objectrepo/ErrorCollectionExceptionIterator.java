package com.tibco.objectrepo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator implementation that serves up embedded error collections 
 * as composite constituents of the overall collection that is being iterated.
 * For example, if you are iterating through an error collection containing
 * the set "(A,B,C,D)" and the error collection itself contains some nested
 * error collections within it, forming the composite list
 * "(A,B,(C,D,(E)),(F),G)", then the composite iterator would
 * give out error objects in the following order:
 * "(A,B,C,D,E,F,G)".  Members of the
 * sub lists are served in succession before the next
 * error-rooted error list is served up.  This iterator is
 * aware of circular sublists as well, therefore it protects
 * itself against infinite loops.
 *
 * <P><B>Note</B> the iterator serves up the individual errors.  A nested
 * ErrorCollectionException is only returned itself when it is empty or has
 * already been visited; otherwise the iterator navigates into it.  If you
 * wish to directly access embedded lists, then you must do so by accessing
 * them directly though an ErrorCollectionException object.
 *
 * @see com.tibco.objectrepo.ErrorCollectionException
 */

class ErrorCollectionExceptionIterator implements Iterator
{
  /**
   * The delegated iterator.
   */

  private Iterator source;


  /**
   * Reference to the current item to be served up, or null when the
   * delegated iterator is exhausted.
   */

  private Object current;


  /**
   * Reference to a pending list awaiting further iteration.
   */

  private Iterator pending;


  /**
   * Error collections that have already been descended into.  A collection
   * met again is returned as is instead of being expanded, which prevents
   * infinite loops through circular sublists.
   */

  private HashSet visited;


  /**
   * Construct an iterator that merges embedded error lists into a single
   * error stream.
   */

  protected ErrorCollectionExceptionIterator(Iterator source)
  {
    // Reads ahead one element so hasNext can tell the end by current being null.
    this.source = source;
    if (this.source.hasNext()) this.current = this.source.next();
    this.visited = new HashSet();
  }

  /**
   * Get the next iterative object.
   */

  public Object next()
  {
    //
    // While a nested list is pending, keep returning values from it until
    // it has no next value.
    //

    if (pending != null) return advancePending();

    // A null current means the source is exhausted, since addOne never stores null.
    if (current == null) throw new NoSuchElementException();

    //
    // The current object is returned as a user value if:
    // 1. The current object is *not* an instance of an error collection
    // OR
    // 2. The current object is a previously visited error collection
    // OR
    // 3. The current object is an empty error collection.
    //
    // Otherwise we venture into the embedded list.
    //

    Object retval = null;

    if ((current instanceof ErrorCollectionException)
         &&  (!visited.contains(current)))
    {
      // Returns a new expanding iterator, so deeper nesting is flattened recursively.
      Iterator e = ((ErrorCollectionException) current).getErrors();
      // An empty nested collection is returned as a value itself rather than skipped.
      if (e.hasNext() == false) retval = current;
      else
      {
        // Marked before descending and shared with the inner iterator; a collection that contains
        // itself is then returned as is by the inner iterator instead of expanding forever.
        visited.add(current);
        if (e instanceof ErrorCollectionExceptionIterator)
          ((ErrorCollectionExceptionIterator) e).visited = visited;
        pending = e;
        retval = advancePending();
      }
    }

    //
    // Not an error container. A user value.
    //

    else retval = current;

    //
    // Advance to the value for next time; null marks the end.
    //

    if (source.hasNext()) current = source.next();
    else current = null;

    return retval;
  }


  /**
   * Clears pending as soon as it runs dry, so hasNext and next go back to the source.
   */
  private Object advancePending()
  {
    Object retval = null;

    if (pending != null)
    {
      if (pending.hasNext())
      {
        retval = pending.next();
        if (!pending.hasNext()) pending = null;
        return retval;
      }
    }

    throw new NoSuchElementException();
  }


  /**
   * Test for more values.
   */

  public boolean hasNext()
  {
    // The read-ahead element and an unfinished nested list both count as remaining work.
    return pending != null || current != null;
  }

  /**
   * This operation is not supported by this iterator.
   */

  public void remove()
  {
    throw new UnsupportedOperationException();
  }

};
