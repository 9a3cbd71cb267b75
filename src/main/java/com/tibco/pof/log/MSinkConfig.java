package com.tibco.pof.log;

import com.tibco.pof.entity.AbstractEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.sdk.MException;
import com.tibco.sdk.tools.MSink;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for log sinks
 *
 */
public abstract class MSinkConfig extends AbstractEntity
{
  protected ArrayList mRoles = new ArrayList();

  protected transient MSink mSink = null;
  
  public MSinkConfig() {
  }

  /**
   * @see com.tibco.pof.entity.Entity#getEntityType
   */
  public final Class getEntityType() {
    return MSinkConfig.class;
  }
  
  /**
   * initialize the sink. Must assign mSink or throw MException. Idempotent
   * @throws if a sink object cannot be created
   */
  public abstract void onInit(String logFileDir) throws MException;
    
  /**
   * Handlers run from this sink through its store parents up to the domain, in that order.
   */
  protected List getTemplateCallbackHandlers() {
    // retrieve my parent container
    List handlers = new ArrayList();
    handlers.add(this);
    Entity parent = this; 
    while ((parent=parent.getEntityStoreParent())!=null) {
      handlers.add(parent);
    }
    handlers.add(getDomain());
    return handlers;
  }
  
  /**
   * Initializes the sink on first call, so every caller gets the same sink object.
   */
  public MSink getSink(String logFileDir) throws MException {
    onInit (logFileDir);
    return mSink;
  }
  
  /**
   * add a role name.
   * @param name the role name
   * @return true
   */
  public boolean addRole(String name) {
    return mRoles.add(name);
  }

  /**
   * remove a role name.
   * @return false iff name was not present
   */
  public boolean removeRole(String name) {
    return mRoles.remove(name);
  }
  
  /**
   * get the role list
   * @return list containing role names (String)
   */
  public List getRoles() {
    return mRoles;
  }

}
