/*
 * Extends the read-only log configuration view of an entity with mutators, so callers can add
 * typed sink configuration children and switch single log roles on or off.
 */
package com.tibco.pof.log.build;

import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.log.LogConfigurableEntity;
import com.tibco.pof.log.MSinkConfig;

/**
 * A log configurable entity whose sinks and enabled roles can be changed.
 */
public interface MutableLogConfigurableEntity extends LogConfigurableEntity, MutableEntity {
  /**
   * Adds a sink configuration child of the given type.
   */
  public MSinkConfig addSinkConfig(Class sinkType, String refName);

  public boolean addEnabledLogRole(String role);

  public boolean removeEnabledLogRole(String role);
}
