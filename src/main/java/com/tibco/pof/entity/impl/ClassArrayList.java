/*
 * Wraps an ArrayList as an AbstractList that checks writes. set and add reject an element whose
 * runtime class is not assignable to an optional element class. set, add and remove also reject
 * changes while an optional referencing entity reports that it is not mutable. init keeps the type
 * check but skips the mutability check, so it can fill the list for an entity that is not mutable.
 * Reads, size, hashCode and equals pass straight to the backing list.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.Entity;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An ArrayList that has an associated Class type.
 */
public class ClassArrayList extends AbstractList implements Serializable
{
  /**
   * Backing list for every read and write. AbstractList's add(Object), addAll and clear route
   * through add(int, Object) and remove(int) here, so they get the same checks.
   */
  protected List mList;
  
  public ClassArrayList()
  {
    mList = new ArrayList();
  }
  
  public ClassArrayList(int initialCapacity)
  {
    mList = new ArrayList(initialCapacity);
  }
  
  public ClassArrayList(Collection c)
  {
    mList = new ArrayList(c);
  }
  
  /**
   * Setting a class here makes later writes type-checked.
   */
  public ClassArrayList(Class cls)
  {
    mList = new ArrayList();
    setClass(cls);
  }
  
  public ClassArrayList(Class cls,
                        int initialCapacity)
  {
    mList = new ArrayList(initialCapacity);
    setClass(cls);
  }
  
  public ClassArrayList(Class cls,
                        Collection c)
  {
    // The collection is copied before setClass runs, so the elements it brings in are never
    // type-checked.
    mList = new ArrayList(c);
    setClass(cls);
  }
  
  /**
   * Both fields are transient, so a deserialized list has no element class or entity and runs
   * neither check until they are set again.
   */
  private transient Class mClass = null;
  private transient Entity mEntity = null;
  
  
  public void setClass(Class c)
  {
    mClass = c;
  }
  
  public Entity getReferencingEntity()
  {
    return mEntity;
  }
  public void setReferencingEntity(Entity entity)
  {
    mEntity = entity; 
  }

  // Adds without checking whether the referencing entity is mutable.
  public boolean init(Object o)
  {
    // Example: with mClass Number, an Integer passes because Number.isAssignableFrom(Integer) is
    // true, while a String throws.
    if (null != mClass && !mClass.isAssignableFrom(o.getClass()))
      throw new IllegalArgumentException("Class " + o.getClass().getName() + " is not assignable to " + mClass);
    return mList.add(o);
  }
  
  public Object get(int index)
  {
    return mList.get(index);
  }
  
  public int size()
  {
    return mList.size();
  }
  
  public Object set(int index, Object o)
  {
    if (null != mClass && !mClass.isAssignableFrom(o.getClass()))
      throw new IllegalArgumentException("Class " + o.getClass().getName() + " is not assignable to " + mClass);
    // The type check runs first, so a wrongly typed element is reported even when the entity is
    // also not mutable.
    if (null != mEntity && !mEntity.isMutable())
      throw new IllegalArgumentException("Cannot add " + o + " to entity " + ((InternalEntity)mEntity).toStringInstance() + " without cloning the entity class first.");
    
    return mList.set(index, o);
  }
  
  public void add(int index, Object o)
  {
    if (null != mClass && !mClass.isAssignableFrom(o.getClass()))
      throw new IllegalArgumentException("Class " + o.getClass().getName() + " is not assignable to " + mClass);
    if (null != mEntity && !mEntity.isMutable())
      throw new IllegalArgumentException("Cannot add " + o + " to entity " + ((InternalEntity)mEntity).toStringInstance() + " without cloning the entity class first.");

    mList.add(index, o);
  }
  
  public Object remove(int index)
  {
    // Removal only checks mutability, since no new element enters the list.
    if (null != mEntity && !mEntity.isMutable())
      throw new IllegalArgumentException("Cannot remove references to entity class " + ((InternalEntity)mEntity).toStringInstance() + " without cloning the entity class first.");

    return mList.remove(index);
  }
  
  public int hashCode()
  {
    return mList.hashCode();
  }
  
  public boolean equals(Object o)
  {
    // Equality is the backing ArrayList's, so any List holding equal elements in the same order
    // compares equal.
    return mList.equals(o);
  }
  
}
