package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.log.Logger;
import com.tibco.sdk.tools.MTrace;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

/**
 *  Custom collection presenting a live set of user ids backed by a list of
 *  user names.  Ids passed to add are dereferenced to the corresponding
 *  user name.  Ids are only looked up as needed while iterating.
 *  A given user without an id might not appear in the set returned.
 */

public class UserIDCollection extends AbstractCollection
{
  private List userNames;
  private MTrace trace;

  public UserIDCollection(List names, MTrace trace)
  {
    userNames = names;
    this.trace = trace;
  }

  public Iterator iterator()
  {
    return new IDCollectionIterator(userNames.iterator());
  }

  /**
   * Counts names, which can be more than the IDs iteration yields, since users that cannot be
   * found are skipped.
   */
  public int size() { return userNames.size(); }

  /** Adds the name of the user with the given id. */
  public boolean add(Object user)
  {
    try {
      String name =
         AuthorizationDomain.instance().getUserByID((String)user).getName();
      if (userNames.contains(name))
        return false;
      userNames.add(name);
      return true;
    }
    catch (EntityNotFoundException enfe) {
      throw new IllegalArgumentException (enfe.toString());
    }
  }

  public boolean contains(Object user)
  {
     // Expects name
     return userNames.contains(user);
  }

  /** Removes the given user name. */
  public boolean remove(Object user)
  {
    // Expects name
    return userNames.remove(user);
  }

  private class IDCollectionIterator implements Iterator
  {
    private Iterator delegate;
    private String nextId = null ;
    private boolean ahead = false ;

    private IDCollectionIterator(Iterator d)
    {
      delegate = d ;
    }

    /**
     * Resolves the next ID ahead of time, skipping names that cannot be found and logging them.
     */
    public boolean hasNext()
    {
       if (ahead) {
          return true ;
       }
       while (delegate.hasNext()) {
          try {
             nextId = 
               AuthorizationDomain.instance().getUserByName((String)delegate.next()).getID();
             ahead = true ;
             return true ;
          }
          // Don't fail in iterator.
          catch (EntityNotFoundException enfe) {
            trace.debug("warnRole", "UserIDCollection", Logger.getExceptionStackTrace(enfe), null);
          }
       }
       nextId = null ;
       return false;
    }
    
    /**
     * Only valid right after hasNext returned true. nextId is not cleared here, so calling next
     * twice returns the same ID.
     */
    public Object next()
    {
       if (nextId == null) {
           throw new RuntimeException("Cannot call next with calling hasNext first.");
       }
       ahead = false ;
       return nextId;
    }
    
    public void remove() { delegate.remove() ; }
  }
}
