package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.EntityIterator;
import com.tibco.pof.util.KeyResolver;
import com.tibco.pof.util.ReaderWriterMonitor;
import com.tibco.pof.util.ReaderWriterMonitorIterator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An entity iterator built on a reader/writer monitor iterator, optionally
 * associated with an entity collection.
 */
public class ReaderWriterEntityIterator extends ReaderWriterMonitorIterator  implements EntityIterator
{
  
  /**
   * Owning collection; the two constructors without it leave it null.
   */
  EntityCollection mEC;
  
  /**
   * Iterates over a key/value map rather than a list; the boolean says whether the current thread
   * joins the monitor.
   */
  public ReaderWriterEntityIterator(ReaderWriterMonitor lock,
      Map keyValues, boolean addThreadToMonitor, EntityCollection ec)
  {
    super(lock, keyValues, addThreadToMonitor);
    mEC = ec;
  }

  public ReaderWriterEntityIterator(ReaderWriterMonitor lock, Map keysAndEntities, boolean addThreadToMonitor, EntityCollection ec, KeyResolver resolver)
  {
    super(lock, keysAndEntities, addThreadToMonitor, resolver);
    mEC = ec;
  }
  
  /**
   * Create an iterator for a list of entities.
   * 
   * @param lock
   * @param l
   * @param addThreadToMonitor
   * @param ec
   */
  public ReaderWriterEntityIterator(ReaderWriterMonitor lock,
      List l, boolean addThreadToMonitor, EntityCollection ec)
  {
    super(lock, l, addThreadToMonitor);
    mEC = ec;
  }
  
  /**
   * Create an iterator for a list of entities with the given monitors.
   * 
   * @param lock
   * @param keysAndEntities
   * @param ec
   * @param monitors
   */
  public ReaderWriterEntityIterator(ReaderWriterMonitor lock,
      List keysAndEntities, EntityCollection ec, Collection monitors)
  {
    // Here the caller supplies the monitors rather than having the current thread added.
    super(lock, keysAndEntities, monitors);
    mEC = ec;
  }

  public ReaderWriterEntityIterator(ReaderWriterMonitor lockSoFar,
      List keysAndEntities, boolean addThreadToMonitor)
  {
    super(lockSoFar, keysAndEntities, addThreadToMonitor);
  }

  /**
   * Same as the list form but can walk in reverse order; no entity collection is attached.
   */
  public ReaderWriterEntityIterator(ReaderWriterMonitor lockSoFar,
      List keysAndEntities, boolean addThreadToMonitor, boolean reverse)
  {
    super(lockSoFar, keysAndEntities, addThreadToMonitor, reverse);
  }
  
  /**
   * Overridden only to release through the superclass; behaviour is unchanged.
   */
  @Override
  public void release()
  {
    super.release();
  }
  
  

}
