/*
 * Wraps another entity and offers its child management as its own. Each child method casts the
 * inherited mEntity field to MutableChildFactory, forwards the call with the same arguments and
 * returns the wrapped object's result unchanged. No state is kept here, so reads, additions,
 * removals and copies all act directly on the wrapped entity. If that entity does not implement
 * MutableChildFactory, every one of these calls fails with ClassCastException.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableChildFactory;
import com.tibco.pof.entity.build.MutableEntity;

import java.util.Iterator;
import java.util.List;

/**
 * The class provides a default wrapper implementation for entity wrapping
 * other entities.
 */
public class AbstractEntityWrapper
       extends AbstractChildEntityWrapper
       implements MutableEntity, MutableChildFactory
{
  /**
   * The entity is only passed up here and is cast on each call, so an entity of the wrong type is
   * accepted now and fails later.
   */
  public AbstractEntityWrapper(Entity pEntity)
  {
    super(pEntity);
  }  

  public MutableEntity addChild(Class pEntityClass, String pName)
  {
    return ((MutableChildFactory)mEntity).addChild(pEntityClass, pName);
  }

  public Iterator getChildrenClasses() throws EntityStoreException
  {
    return ((MutableChildFactory)mEntity).getChildrenClasses();
  }

  public List getChildren(Class pEntityClass) throws EntityStoreException
  {
    return ((MutableChildFactory)mEntity).getChildren(pEntityClass);
  }

  public Entity getChild(Class pEntityClass) throws EntityStoreException
  {
    return ((MutableChildFactory)mEntity).getChild(pEntityClass);
  }

  public Entity getChildByName(Class pEntityClass, String pName) throws EntityStoreException
  {
    return ((MutableChildFactory)mEntity).getChildByName(pEntityClass, pName);
  }

  public Entity getChildByID(Class pEntityClass, String pID) throws EntityStoreException
  {
    return ((MutableChildFactory)mEntity).getChildByID(pEntityClass, pID);
  }

  public Entity getChildByURI(String pURI) throws EntityStoreException
  {
    return ((MutableChildFactory)mEntity).getChildByURI(pURI);
  }

  public Entity getChildByURI(String pURI, Class pEntityClass) throws EntityStoreException
  {
    return ((MutableChildFactory)mEntity).getChildByURI(pURI, pEntityClass);
  }

  public List getBrokenChildURIs() throws EntityStoreException
  {
    return ((MutableChildFactory)mEntity).getBrokenChildURIs();
  }

  public void removeBrokenChildURI(String pURI)
  {
    ((MutableChildFactory)mEntity).removeBrokenChildURI(pURI);
  }

  /**
   * The compiler picks which addChild overload runs from the argument's declared type: this one
   * reports a boolean, while the MutableEntity one returns nothing.
   */
  public boolean addChild(Entity pEntity)
  {
    return ((MutableChildFactory)mEntity).addChild(pEntity);
  }

  public void addChild(MutableEntity pEntity)
  {
    ((MutableChildFactory)mEntity).addChild(pEntity);
  }

  public boolean removeChild(Entity pEntity)
  {
    return ((MutableChildFactory)mEntity).removeChild(pEntity);
  }

  public void moveChild(Entity pEntity)
  {
    ((MutableChildFactory)mEntity).moveChild(pEntity);
  }

  public MutableEntity copy(Entity pEntity)
  {
    return ((MutableChildFactory)mEntity).copy(pEntity);
  }  

  /**
   * Unlike getChildren, the cached variants declare no EntityStoreException.
   */
  public List getCachedChildren()
  {
    return ((MutableChildFactory)mEntity).getCachedChildren();
  }

  public List getCachedChildren(Class pEntityClass)
  {
    return ((MutableChildFactory)mEntity).getCachedChildren(pEntityClass);
  }  
}
