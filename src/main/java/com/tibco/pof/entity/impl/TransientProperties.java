/*
 * The factory's implementation keeps names and values in a HashMap, so names compare by equals and
 * hashCode, and values may be null.
 */
package com.tibco.pof.entity.impl;

import java.util.Collection;

/**
 * This interface exists to support the ability to store and retrieve transient properties with an entity. Transient properties are held in memory only and are not persisted.
 *
 */
public interface TransientProperties {
  /**
   * Names of all properties currently held for the entity.
   */
  public Collection getTransientPropertyNames();
  
  /**
   * Returns null both for an absent name and for a name set to null.
   */
  public Object getTransientProperty(Object pName);
  
  public void setTransientProperty(Object pName, Object pValue);
  
  public void removeTransientProperty(Object pName);
  
  public boolean isTransientPropertySet(Object pName);
  
  /**
   * True when the name is present, even if its value is null.
   */
  public boolean transientPropertyExists(Object pName);
  
  
}
