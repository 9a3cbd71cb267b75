package com.tibco.pof.log;

import com.tibco.pof.entity.Entity;

import java.util.List;

/**
 * An entity whose logging can be configured
 */
public interface LogConfigurableEntity extends  Entity, LoggerProvider {
   
   
  /**
   * get the log sink children
   * @return a list of children
   */
  public List getSinkConfigs();
  /**
   * get the set of enabled roles
   * @return List
   */
  public List getEnabledLogRoles();
  
  /**
   * get the set of supported log roles
   * @return List (String)
   */
  public List getSupportedLogRoles();
  
  /**
   * get the set of supported log categories.
   * @return List
   */
  public List getSupportedLogCategories();
}
