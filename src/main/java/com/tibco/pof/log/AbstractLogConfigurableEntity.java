/*
 * Builds this entity's logger lazily from its child sink-configuration entities and its list of
 * enabled role names. getLogger holds the entity monitor while it reads the sink children. It maps
 * each sink's roles onto that sink, enables the listed roles and caches the result. If a sink
 * cannot be created, it returns the shared default from Logger.getLogger instead and caches
 * nothing. addSinkConfig creates a child sink config that already carries the info, error and warn
 * roles.
 */
package com.tibco.pof.log;

import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.MonitorProvider;
import com.tibco.pof.log.build.MutableLogConfigurableEntity;
import com.tibco.sdk.MException;
import com.tibco.sdk.tools.MTrace;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLogConfigurableEntity extends AbstractLogicalEntity implements MutableLogConfigurableEntity, MonitorProvider, LoggerProvider 
{
  
  /**
   * getLogger passes these names to MTrace.enable. Once a logger is cached, later edits to this
   * list do not reach it, because the early return skips rebuilding.
   */
  protected ArrayList mEnabledLogRoles = new ArrayList();
  /**
   * Stays null until a build succeeds. It is transient, so serialization does not keep it.
   */
  private transient MTrace mLogger = null;

  /**
   * @see com.tibco.pof.log.LoggerProvider#isLoggerConfigured()
   */
  public boolean isLoggerConfigured() {
    // Counts only MSinkConfig children; the enabled roles play no part.
    return getSinkConfigs().size()>0;
  }
  
  /**
   * build (once) the logger from the sink configurations; falls back to the default logger on error
   */
  public MTrace getLogger(String logDir) 
  {
    // The finally block calls stopReading only when this returned true.
    boolean madeRead = getMonitor().startReading();
    try {
    if (mLogger != null) {
      return mLogger;
    }
    List sinkConfigs = getSinkConfigs ();
    MSinkConfig sc;
    MTrace logger = new MTrace();
    for (int i =0;i<sinkConfigs.size();i++) {
      sc = (MSinkConfig)sinkConfigs.get(i);
      for (int j = 0;j<sc.getRoles().size();j++)  {
        // A sink config with no roles adds no mapping; one listed under several roles gets one
        // mapping per role.
        logger.addMapping((String)(sc.getRoles().get(j)),sc.getSink(logDir));
      }
    }
    for (int i = 0;i<getEnabledLogRoles().size();i++) {
      logger.enable((String)(getEnabledLogRoles().get(i)));
    }
    // Only a successful build is cached, so after the catch path returns the default, the next
    // call tries again.
    mLogger = logger;
    return logger;
    }
    catch (MException e) {
      // The trace goes out through the default logger under errorRole, tagged with this entity's
      // log category.
      Logger.getLogger().debug ("errorRole",getLogCategory(),Logger.getExceptionStackTrace(e),null);
      return Logger.getLogger();
    }
    finally {
      if (madeRead) {
        getMonitor().stopReading();
      }
    }
  }
  
  /**
   * @see com.tibco.pof.log.build.MutableLogConfigurableEntity#addSinkConfig(Class,String)
   */
  public MSinkConfig addSinkConfig(Class sinkType, String refName) {
    MSinkConfig sinkConfig = (MSinkConfig)addChild (sinkType,refName);
    // debugRole is not added here, although getSupportedLogRoles lists it.
    sinkConfig.addRole("infoRole");
    sinkConfig.addRole("errorRole");
    sinkConfig.addRole("warnRole");
    return sinkConfig;
  }

  /**
   * @see com.tibco.pof.log.LogConfigurableEntity#getSinkConfigs()
   */
  public List getSinkConfigs() {
    return getChildren(MSinkConfig.class);
  }

  /**
   * @see com.tibco.pof.log.LogConfigurableEntity#getEnabledLogRoles()
   */
  public List getEnabledLogRoles() {
    return mEnabledLogRoles;
  }
  
  /**
   * @see com.tibco.pof.log.build.MutableLogConfigurableEntity#addEnabledLogRole
   */
  public boolean addEnabledLogRole(String role) {
    return mEnabledLogRoles.add(role);
  }

  /**
   * @see com.tibco.pof.log.build.MutableLogConfigurableEntity#removeEnabledLogRole
   */
  public boolean removeEnabledLogRole(String role) {
    return mEnabledLogRoles.remove(role);
  }

  /**
   * @see com.tibco.pof.log.LogConfigurableEntity#getSupportedLogRoles()
   */
  public List getSupportedLogRoles() {
    // A new list is built on each call, so callers may change it freely.
    List list = new ArrayList();
    list.add ("warnRole");
    list.add ("infoRole");
    list.add ("errorRole");
    list.add ("debugRole");
    return list;
  }

    /**
   * @see com.tibco.pof.log.LogConfigurableEntity#getSupportedLogCategories()
   */
  public List getSupportedLogCategories() {
    List list = new ArrayList();
    list.add("Application");
    return list;
  }

}
