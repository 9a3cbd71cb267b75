/*
 * Maps elements both ways between an original list and the tracked list that mirrors it.
 */
package com.tibco.pof.authorization.impl;

public interface Tracker
{
  public Object getTracked(Object original);

  public Object getOriginal(Object tracking);
}
