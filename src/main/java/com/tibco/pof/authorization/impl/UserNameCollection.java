package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.util.HashList;
import com.tibco.sdk.tools.MTrace;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/**
 * Custom collection for managing an object's user list. Only valid users
 * are kept in this list.
 */

public class UserNameCollection extends AbstractList
{
  private List userNames;
  private HashList validNames = new HashList();
  private MTrace trace;
  private Entity entity;

  /**
   * validNames keeps users that are archived or valid in the auth domain, taken from the entity's
   * domain when it is an AuthDomain and from the global one otherwise. Writes update both lists
   * and mark the entity for storage.
   */
  public UserNameCollection(Entity entity, List all, List archived, MTrace trace)
  {
    this.entity = entity;
    this.userNames = all;
    this.trace = trace;

    EntityDomain domain = this.entity.getDomain();
    AuthDomain  authDomain=null;
    if(domain instanceof AuthDomain)
    {
       authDomain = (AuthDomain)domain;
    }
    else
    {
       authDomain = AuthorizationDomain.instance();
    }

    for (Iterator iter = all.iterator(); iter.hasNext(); ) {
      String userName = (String)iter.next();
      // if new user then can only add if name exists in AuthDomain 
      // so we add name if : already archived or if existing user name
      if (archived.contains (userName)) {
         validNames.add(userName);
      } else {
         if (authDomain.isValidUser(userName)) {
          validNames.add(userName);
         }
      }
    }
  }

  public boolean contains(Object user)
  {
    return validNames.contains(user);
  }

  public Iterator iterator() {
    return new InternalIterator();
  }

  class InternalIterator implements Iterator
  {
    int current = 0;

    public boolean hasNext()
    {
      return (current < validNames.size()) ? true : false;
    }

    public Object next()
    {
      String object = (String)validNames.get(current);
      current++;
      return object;
    }

    /**
     * Removes the element last returned by next; this needs a prior next call. The cursor is
     * moved back, so the element after the removed one is returned next.
     */
    public void remove()
    {
      ((MutableEntity)entity).markForStorage();
      String objectRemoved = (String)validNames.remove(current - 1);
      current--;
      userNames.remove(objectRemoved);
    }
  }

  public Object get(int index)
  {
    return validNames.get(index);
  }

  public int size() { return validNames.size(); }

  public boolean isEmpty(){
    return (size() == 0);
  }

  /**
   * The index applies only to validNames; in userNames the name is added at the end.
   */
  public void add(int index, Object element)
  {
    ((MutableEntity)entity).markForStorage();
    validNames.add(index, element);
    userNames.add(element);
  }

  public boolean remove(Object element)
  {
    ((MutableEntity)entity).markForStorage();
    boolean removedFromValid = validNames.remove(element);
    boolean removedFromAll = userNames.remove(element);
    return removedFromValid || removedFromAll;
  }

  public Object remove(int index)
  {
    ((MutableEntity)entity).markForStorage();
    String objectRemoved = (String)validNames.remove(index);
    userNames.remove(objectRemoved);
    return objectRemoved;
  }

  /**
   * Replaces the name in validNames in place; in userNames the old name is removed and the new one
   * goes to the end.
   */
  public Object set(int index, Object element){
    ((MutableEntity)entity).markForStorage();
    String objectRemoved = (String)validNames.set(index, element);
    userNames.remove(objectRemoved);
    userNames.add(element);
    return objectRemoved;

  }

}
