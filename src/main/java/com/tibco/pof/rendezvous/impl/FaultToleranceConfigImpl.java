package com.tibco.pof.rendezvous.impl;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.FaultToleranceConfig;
import com.tibco.pof.admindomain.FaultToleranceException;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.log.Logger;
import com.tibco.pof.template.StringTemplateBuilder;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvFtMemberCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The configuration class for Fault Tolerance options if used.  It inherits the attributes of the TibrvFtMember class
 */
public class FaultToleranceConfigImpl extends TibrvFtMemberConfigImpl implements FaultToleranceConfig
{
  private transient TibrvFtMember mMember = null;
  private transient TibrvQueue mQueue = null;

  public FaultToleranceConfigImpl()
  {
    super();
    // The group name is a template resolved against the binding's beans at start time, joining
    // domain, deployment and service names with dots, so each service configuration gets its own
    // fault tolerance group.
    mGroupName = "%%Domain.Attribute(Name,RVSubjectElement)%%." + 
      "%%DeploymentConfiguration.Attribute(Name,RVSubjectElement)%%." + 
      "%%ServiceConfiguration.Attribute(Name,RVSubjectElement)%%";

    // The weight is also a template, taken from the container binding, so it must resolve to an
    // integer string or parsing it later throws NumberFormatException.
    mWeight = "%%ServiceContainerBinding.Attribute(Weight)%%";
  }

  /**
   * Return the class that this entity instance represents
   */
  public Class getEntityType()
  {
    return FaultToleranceConfig.class;
  }
  
  /**
   * Return The configuration object in which this Fault Tolerance Configuration is an option.  Same as getEntityStoreParent()
   * @return  The parent object
   */
  public ServiceConfiguration getComponent()
  {
    return (ServiceConfiguration)getEntityStoreParent(); 
  }
  
  /**
   * Checks that this configuration is stored under a ServiceConfiguration.
   */
  public void onStore(Entity parent) 
    throws EntityInvalidSyntaxException, 
           EntityLockedException
  {
    super.onStore(parent);    

    Entity component = getEntityStoreParent();    

    // A configuration stored with no parent has nowhere to take its group name from, so it is
    // rejected before any further checks.
    if (component == null)
    {
      throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),
                                            "POF-12035",
                                            new String[] { FaultToleranceConfig.class.getName(),
                                                           ServiceConfiguration.class.getName(),
                                                           EntityDomain.class.getName() });

    }

    // Only a ServiceConfiguration parent is accepted; getComponent() casts to that type and would
    // otherwise throw ClassCastException.
    if (component.getEntityType() != ServiceConfiguration.class)
    {
      throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),
                                            "POF-12035",
                                            new String[] { FaultToleranceConfig.class.getName(),
                                                           ServiceConfiguration.class.getName(),
                                                           component.getEntityType().getName() });
    }
  }
  


  /**
   * Start the Rendezvous based Fault Tolerance member.  The ServiceContainerBinding is required as some of the attributes of 
   * the configuration need to be resolved using repository introspection.  This is done with a StringTemplateBuilder with 
   * the list of beans returned by ServiceContainerBinding.getBeans().
   *
   * @param containerBinding the service container binding used to resolve any templates
   * @param callback the call back for fault tolerance messages
   * @param closure an opaque object passed back with the callback for convenience to identify future callbacks
   * @throws FaultToleranceException if the Tibrv API raises an exception
   * @see com.tibco.pof.admindomain.ServiceContainerBinding#getBeans()
   */
  public void start(ServiceContainerBinding containerBinding, TibrvFtMemberCallback callback, Object closure) 
    throws FaultToleranceException
  {
    // getComponent() is cast and dereferenced here, so start() requires a stored
    // ServiceConfiguration parent or it throws before any Tibrv call.
    getLogger().trace("POF-12070",
                      null,
                      new Object[] { getComponent().getName(),
                                     getComponent().getName() });

    try
    {
      TibrvRvdTransport transport = AdministrationDomain.instance().getTibrvRvdTransport();
      
      if (mMember == null)
      {
        // Both the queue and the member are created only while no member exists, so a second
        // start() before stop() keeps the first member and silently ignores the new callback,
        // closure and bindings.
        mQueue = Tibrv.defaultQueue();
        mMember = getTibrvFtMember(transport, 
                                  mQueue, 
                                  callback,
                                  closure,
                                  containerBinding.getBeans());
      }
      
    }
    catch (TibrvException ex)
    {
      throw new FaultToleranceException(ex);
    }
  }
  
  /**
   * Stop the fault tolerance member if it has been started.
   */
  public void stop()
  {
    getLogger().trace("POF-12071",
                      null,
                      new Object[] { getComponent().getName(),
                                     getComponent().getName() });

    // Each handle is released only if present and then cleared, so stop() can run twice or
    // without a prior start() and leaves the object ready for a fresh start(). The shared
    // default queue is only cleared, never destroyed.
    if (mMember != null)
    {
      mMember.destroy();
    }
    mMember = null;

    if (mQueue != null && mQueue != Tibrv.defaultQueue())
    {
      mQueue.destroy();
    }
    mQueue = null;
  }
  
  /**
   * Set the Engine properties for the fault tolerance settings.
   * @param params
   *          The properties object in which to set the engine properties
   * @param containerBinding
   *          The ServiceContainerBinding in which this Fault Tolerance
   *          Configuration is an option
   */
  public void setEngineProperties(Map params, ServiceContainerBinding containerBinding)
  {
  	List beans = containerBinding.getBeans();
  	
  	String groupName = StringTemplateBuilder.toString(getGroupName(), beans);
  	// The resolved weight must be a decimal integer; text such as "" or "high" throws
  	// NumberFormatException out of this method.
  	int weight = new Integer(StringTemplateBuilder.toString(getWeight(), beans)).intValue();
  	int heartbeatInterval = getHeartbeatInterval();
  	int preparationInterval = getPreparationInterval();
  	int activationInterval = getActivationInterval();
  	
  	params.put("Engine.FT.Weight", ""+weight);
  	params.put("Engine.FT.HeartbeatInterval", ""+heartbeatInterval);
  	params.put("Engine.FT.GroupName", groupName);  	
  	params.put("Engine.FT.ActivationInterval", ""+activationInterval);
  	// The preparation interval is published under the ActivationDelay key, in milliseconds, unlike
  	// the seconds given to TibrvFtMember.
  	params.put("Engine.FT.ActivationDelay", ""+preparationInterval);
  	
  	// The FT subject is always the same as the group name.
  	params.put("Engine.FT.Subject", groupName);
  	
  	// Set the RV transport information from the default entity store.
  	try {
  		// Bus settings fall back to the local default daemon and service when the store lacks
  		// them; if the store cannot be read, the Bus keys are left unset and only a debug message
  		// is logged.
  		final Properties defEntityStore = EntityStoreManager.getEntityStoreProperties(AdministrationDomain.getDefaultRelativeEntityStorePath());
  		params.put("Bus.Default.Daemon", defEntityStore.getProperty("notifier.rv.daemon", "tcp:7500"));
    	params.put("Bus.Default.Service", defEntityStore.getProperty("notifier.rv.service", "7500"));
    	params.put("Bus.Default.Network", defEntityStore.getProperty("notifier.rv.network", ""));
    }
  	catch (IOException e) {
    	Logger.getLogger().debug("warnRole", getLogCategory(), "Not able to get rv parameters from the defaultentitystore for the ft mode configuration", null);
    }  	
  	}
  
  
  /**
   * Return the group name attribute with expanded from the kernel.
   * @param containerBinding
   *          The ServiceContainerBinding in which this Fault Tolerance
   *          Configuration is an option
   * @return String  The group name string
   */
  public String getGroupName(ServiceContainerBinding containerBinding)
  {
    // Builds the full engine property set just to read one key, so it costs a store read and fails
    // with the same weight parsing errors as setEngineProperties.
    Properties params = new Properties();
    setEngineProperties(params, containerBinding);
    
    return params.getProperty("Engine.FT.GroupName");
  }
  
  /**
   * Return the weight attribute with expanded from the kernel.
   * @param containerBinding
   *          The ServiceContainerBinding in which this Fault Tolerance
   *          Configuration is an option
   * @return String  The weight string
   */
  public String getWeight(ServiceContainerBinding containerBinding)
  {
    Properties params = new Properties();
    setEngineProperties(params, containerBinding);
    
    return params.getProperty("Engine.FT.Weight");
  }
  
  /**
   * The binding is ignored; the stored active goal is returned unresolved, even if it holds a
   * template.
   */
  public String getActiveGoal(ServiceContainerBinding containerBinding)
  {
    return getActiveGoal();
  }
  
  public TibrvFtMember getTibrvFtMember()
  {
    return mMember;
  }

}
