package com.tibco.pof.admindomain.impl;

import COM.TIBCO.hawk.jshma.plugin.HawkConsoleBase;
import COM.TIBCO.hawk.jshma.plugin.HawkConsoleException;
import COM.TIBCO.hawk.jshma.util.NamedArray;
import COM.TIBCO.hawk.talon.MicroAgentException;

import com.tibco.archive.helpers.ComponentSoftwareReference;
import com.tibco.archive.helpers.RequiredComponents;
import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.BwEngineExtendedProperties;
import com.tibco.pof.admindomain.ComponentSoftware;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.ContainerDeploymentStatus;
import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.DeploymentStatus;
import com.tibco.pof.admindomain.DomainOSProcess;
import com.tibco.pof.admindomain.FaultTolerance;
import com.tibco.pof.admindomain.FaultToleranceConfig;
import com.tibco.pof.admindomain.Feature;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.MachineDeploymentStatus;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingDeploymentStatus;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.ServiceSoftware;
import com.tibco.pof.admindomain.build.MutableContainerConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceContainerBinding;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.TransientEntityReference;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.InstrumentCollectionFactory;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.pof.log.AbstractLogConfigurableEntity;
import com.tibco.pof.log.Logger;
import com.tibco.pof.log.LoggerProvider;
import com.tibco.pof.log.MFileSinkConfig;
import com.tibco.pof.log.MSinkConfig;
import com.tibco.pof.template.escape.EscapeHandler;
import com.tibco.pof.template.escape.HawkMicroagentNameEscapeHandler;
import com.tibco.sdk.tools.MTrace;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvFtMemberCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The ServiceContainerBindingImpl is the concrete implementation of the ServiceContainerBinding
 */
public class ServiceContainerBindingImpl
    extends AbstractLogConfigurableEntity
    implements MutableServiceContainerBinding, TibrvFtMemberCallback
{

    
    /**
     * Key of the transient property that holds the fault-tolerance callback list;
     * addFtActionCallback creates the list on first use, and the remove and get methods treat a
     * missing list as empty.
     */
    private static final String ftHandlersKey =  "tibco_rvft_handlers";
    
    /** Name of the attribute which indicates that the redeployment is forced. */
    private static final String FORCE_REDEPLOYMENT_ENABLED_NAME = "IS_FORCE_REDEPLOYMENT_ENABLED";
    
    /** The last FT action*/
    private transient int lastFtAction = TibrvFtMember.DEACTIVATE;
    
    /** If we have been started */
    private transient boolean started = false;
    
    /** The list of beans */
    private transient List beans = null;

    /** The weight of this binding */
    protected int mWeight = 200;
    
    /** The application info for this binding (set when getApplicationInfo is called) */
    private transient String applicationInfo = null;

    /** The entity reference used to cache which entity has the logger configuration */
    private transient TransientEntityReference loggerEntityRef = new TransientEntityReference();

    /** When this is true, we know that the user did a markForDeletion on us */
    protected boolean mMarkedForDeletion = false;

    /** indicates this is a FT service */
    protected boolean mIsFT = false;

    /** Indicates the Name we were last deployed with */
    protected String mLastDeployedName = null;

    /** The arguments used when starting up the process */
    protected String mArguments = null;

    /** When this is true, the values used by the prepend/append classpath and file sink may be different than the container's */
    protected boolean mUseBindingAttributes = false;
    
    /** Whether or not to turn the trace file off */
    protected boolean mTracingDisabled = true;

    /** field to store the prepend classpath */
    protected String mPrependToClassPath;

    /** field to store the append classpath */
    protected String mAppendToClassPath;

    /**
     * Used only when the binding keeps its own attributes; while values are shared, getThreadCount
     * returns the container's count instead.
     */
    protected int mThreadCount = 8;
    
    /** Whether mMarkedForDeletion was true before it was just synced up with undeployed status */
    protected boolean mAlreadyMarkedForDeletion = false;
    
    /** Whether a thread count is supported */
    protected boolean mSupportsThreadCount=false;
    
    /** The deployment status recorded by setLastDeploymentStatus; 0 when none has been recorded */
    protected int mLastDeploymentStatus = 0;
    
    /** Whether redeployment is forced */
    private transient boolean forceRedeployment = false;
    
	/* (non-Javadoc)
	 * @see com.tibco.pof.entity.Entity#getEntityType()
	 */
	@Override
    public final Class getEntityType()
	{
        // Reports the interface, not this class; onStore compares its parent's entity type against
        // ServiceConfiguration.class in the same way.
        return ServiceContainerBinding.class;
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.entity.Entity#isValid()
	 */
	@Override
    public boolean isValid()
	{
        // No checks are made here; the structural rules are enforced in onStore.
        return true;
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#getOSProcess()
	 */
	@Override
    public OSProcess getOSProcess()
	{
        // The process is held as a single reference keyed by OSProcess.class, so setOSProcess
        // replaces any earlier one through setReference.
        return (OSProcess)getReference(OSProcess.class);
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.build.MutableServiceContainerBinding#setOSProcess(com.tibco.pof.admindomain.OSProcess)
	 */
	@Override
    public void setOSProcess(OSProcess osp)
	{
		// Marking first also marks the owning service configuration, through the markForStorage
		// override near the end of this class.
		markForStorage();
        // if osp is a new ContainerConfiguration, then set its name to
        // be the same as the ServiceContainerBinding's name
        if ((osp instanceof ContainerConfiguration) && ((ContainerConfiguration) osp).isNew())
        {
            ((MutableContainerConfiguration) osp).setName(this.getName());
        }
		// Replaces the previous process reference; the container software check below reads the
		// newly set process.
		setReference(osp);
		
		// Check to see if the new OSProcess is associated with a container software, and if so, 
		// bind its first service software when none is bound yet
        
        ContainerSoftware cs = osp.getContainerSoftware();
        // A process with no container software leaves the service software unchanged.
        if(cs != null)
        {
        	List csList = cs.getServiceSoftware();
        	// Only fills an empty slot, so a service software chosen earlier is kept; for example,
        	// if the container software lists [A, B] and nothing is bound, A is bound.
        	if(getServiceSoftware() == null && csList.size() > 0)
        	{
        		setServiceSoftware((ServiceSoftware) csList.get(0));
        	}
        }
	}


    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#getServiceConfiguration()
     */
    @Override
    public ServiceConfiguration getServiceConfiguration()
    {
        // onStore refuses to store a binding whose parent is missing or is not a
        // ServiceConfiguration, which is what lets this cast hold for stored bindings.
        return (ServiceConfiguration)getEntityStoreParent();
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#getType()
     */
    @Override
    public String getType()
    {
        // Needs a parent service configuration; this getter and the four after it read the value
        // straight from that parent, so they throw NullPointerException when there is none.
        return getServiceConfiguration().getType();
    }
    
    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#getConfiguration()
     */
    @Override
    public String getConfiguration()
    {
        return getServiceConfiguration().getConfiguration();
    }    

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#getResetCount()
     */
    @Override
    public int getResetCount()
    {
        return getServiceConfiguration().getResetCount();
    }    

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#getResetInterval()
     */
    @Override
    public int getResetInterval()
    {
        return getServiceConfiguration().getResetInterval();
    }    

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#getRulebase()
     */
    @Override
    public String getRulebase()
    {
        return getServiceConfiguration().getRulebase();
    }    

    
    /**
     * Retrieves the Home Path from the bound Product if available
     * 
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#getHomePath()
     */
    @Override
    public String getHomePath()
    {
    	// The product is reached through the bound service software's feature; if any link is
    	// missing, getProduct returns null.
    	Product product = getProduct();
    	if(product == null)
    	{
    		// Fallback text when no product can be reached.
    		return "unknown";
    	}
        return product.getHomePath();
    }    

    /**
     * This ensures that every required component is bound
     */
    private void bindRequiredComponentSoftware()
    {
        // Comes from the archive's RequiredComponents descriptor; the list is empty when there is
        // no archive, no descriptor, or the lookup fails.
        List requiredComponentSoftwares = getRequiredComponentSoftwareReferences(); 

        for (Iterator it = requiredComponentSoftwares.iterator(); it.hasNext();)
        {
            ComponentSoftwareReference reference = (ComponentSoftwareReference) it.next();
            // A bound software that matches the reference is kept, so this loop only fills gaps.
            ComponentSoftware software = getComponentSoftware(reference);
            if(software == null)
            {
                // Candidates are the ones the process's machine offers; the list is empty when
                // there is no process or no machine.
                List componentSoftwares = getValidComponentSoftwares(reference);
                if (componentSoftwares.size() == 0)
                {
                    // Stops the store (this runs inside onStore) when the machine has nothing that
                    // satisfies the reference.
                    throw new IllegalArgumentException("Failed to bind software reference: " + reference);
                }
                else
                {
                    // Takes the last candidate in the machine's list; for example, from [v1, v2,
                    // v3], v3 is bound.
                    software = (ComponentSoftware)componentSoftwares.get(componentSoftwares.size()-1);
                    // A service software goes into the single service-software slot and replaces
                    // what is there; any other component software is added as an extra reference.
                    if (software instanceof ServiceSoftware)
                    {
                        setServiceSoftware((ServiceSoftware)software);
                    }
                    else
                    {
                        addComponentSoftware(software);
                    }
                }
            }
        }  
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.entity.impl.InternalEntity#onStore(com.tibco.pof.entity.Entity)
     */
    @Override
    public void onStore(Entity first)
    throws EntityInvalidSyntaxException, EntityLockedException
    {
        // The superclass runs its own store checks first, before the binding-specific validation
        // below.
        super.onStore(first);

        ServiceConfiguration sc = getServiceConfiguration();

        if (sc != null)
        {
        // Snapshot of the parent's fault-tolerance flag at store time;
        // getComponentDeploymentStatus compares it with the current flag to detect a toggle that
        // needs a configuration update.
        mIsFT = sc.getIsFT(); 
        }
        else
        {
            mIsFT = false;        
        }
            
        // A binding cannot be stored without a process; the error names the binding.
        OSProcess osp = getOSProcess();

        if(osp == null)
        {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12040",
                new String []{
                    getName()
                });
        }
        
        // The container software is needed below for required-software binding and the
        // remote-management name check.
        ContainerSoftware cs = osp.getContainerSoftware();

        if (cs == null)
        {
        	// Message names both the container and this binding to help locate the broken link.
        	throw new IllegalArgumentException("Missing ContainerSoftware associated with Container " +
                    ((InternalEntity)getOSProcess()).toStringInstance() + " when storing " + toStringInstance());
        }

        // Binding's entityStoreParent must be an instance of ServiceConfiguration
        if (getEntityStoreParent() == null) {
        	// The parent must exist before the type check on the next test can call getEntityType
        	// on it.
        	throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12035",
                    new String []{
                    	ServiceContainerBinding.class.getName(),
                    	ServiceConfiguration.class.getName(),
                    	EntityDomain.class.getName()
                  });
        }
        // Compares interface classes, matching what getEntityType returns here and, in the same
        // way, on the parent.
        if (getEntityStoreParent().getEntityType() != ServiceConfiguration.class) {
        	throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12035",
                    new String []{
                    	ServiceContainerBinding.class.getName(),
                    	ServiceConfiguration.class.getName(),
                    	getEntityStoreParent().getEntityType().getName()
                  });
        }
        
        
        
        // Bind our required component software if needed
        bindRequiredComponentSoftware();
    	
        // Checked after required software has been bound, so an archive that names a service
        // software can satisfy this by itself.
        ServiceSoftware ss = getServiceSoftware();
        
        if (ss == null)
        {
        	// The binding is rejected; in the else branch a binding still carrying the default
        	// name takes its process's name.
        	throw new IllegalArgumentException("Please associate a Product with ServiceContainerBinding " +
                    toStringInstance());
        }
        else if (mName != null && mName.equals("New ServiceContainerBinding"))
        {
            // If the default name is still set, use the OSProcess name
            setName(osp.getName());
        }
        
        // Name uniqueness within the deployment configuration; the binding itself is skipped
        // through equals. For example, two different bindings both named "X" fail with POF-12080.
        List bindingsToCheck = getServiceConfiguration().getDeploymentConfiguration().getServiceContainerBindings();
        Iterator iterator = bindingsToCheck.iterator();
        while (iterator.hasNext())
        {
            ServiceContainerBinding scb = (ServiceContainerBinding)iterator.next();
            if (scb.getName().equals(getName()))
            {
                if (!scb.equals(this))
                    throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12080",
                        new String []{
                        getName()
                    });
            }
        }

        // For containers with remote management the name becomes part of a Hawk microagent name,
        // so it must not need escaping; names starting with "TIBCO Administrator" skip this check.
        EscapeHandler eh =  new HawkMicroagentNameEscapeHandler();
        if (cs.isRemoteMgmtSupported()&& (!getName().startsWith("TIBCO Administrator")) && eh.requiresEscape(getName()))
        {
        	// TIBCO Administrator names are exempt from this check
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12080",
                    new String []{
                    getName()
                });
        }
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#isStarted()
     */
    public boolean isStarted()
    {
        return started;
    }

    @Override
    public int getLastAction()
    {
        // Starts as DEACTIVATE and holds the action most recently passed to onFtAction.
        return lastFtAction;
    }
   
    /* (non-Javadoc)
     * @see com.tibco.tibrv.TibrvFtMemberCallback#onFtAction(com.tibco.tibrv.TibrvFtMember, java.lang.String, int)
     */
    @Override
    public void onFtAction(TibrvFtMember member, String groupName, int action)
    {
        // Label used only for the trace message; any action other than PREPARE_TO_ACTIVATE or
        // DEACTIVATE is logged as ACTIVATE.
        String sAction = "ACTIVATE";
        if (action == TibrvFtMember.PREPARE_TO_ACTIVATE)
        {
            sAction = "PREPARE_TO_ACTIVATE";
        }
        if (action == TibrvFtMember.DEACTIVATE)
        {
            sAction = "DEACTIVATE";
        }        
        
        getLogger().trace("POF-12072", null,
            new Object[]
            {
                getServiceConfiguration(),
                getServiceSoftware(),
                sAction
            });
    
        // Notify the registered callbacks
        List callbacks = getFtActionCallbacks(null);
        // Iterates a copy returned by getFtActionCallbacks, so callbacks can add or remove
        // callbacks during dispatch without breaking this loop.
        for(Iterator it = callbacks.iterator(); it.hasNext();)
        {
            TibrvFtMemberCallback callback = (TibrvFtMemberCallback)it.next();
            try
            {   
                // Each callback receives the same member, group and action that this binding
                // received.
                callback.onFtAction(member, groupName, action);          
            }
            catch (Exception e)
            {
                // A failing callback is logged at debug level, and the remaining callbacks still
                // run.
                getLogger().debug("errorRole", getLogCategory(),
                    Logger.getExceptionStackTrace(e), null);
            }
        }
        
        // Keep track of the last action
        lastFtAction = action;       

    }

    @Override
    public synchronized boolean addFtActionCallback(final TibrvFtMemberCallback callback)
    {
        // Synchronized on this binding, as are the other two callback methods, so creating the
        // list and changing it do not race.
        List callbacks = (List)getTransientProperty(ftHandlersKey); 
        if(callbacks == null)
        {
            callbacks = new ArrayList();
            setTransientProperty(ftHandlersKey, callbacks);
        }
        // Duplicates are allowed; a callback added twice is notified twice per action.
        return callbacks.add(callback);
    }

    @Override
    public synchronized boolean removeFtActionCallback(final TibrvFtMemberCallback callback)
    {
        // Removes one occurrence; returns false when no list was ever created.
        List callbacks = (List)getTransientProperty(ftHandlersKey); 
        if(callbacks != null)
            return callbacks.remove(callback);
        return false;
        
    }

    @Override
    public synchronized List getFtActionCallbacks(final TibrvFtMemberCallback callback)
    {
        // The argument is ignored; callers get a copy, or an empty list if no callback was ever
        // added.
        List callbacks = (List)getTransientProperty(ftHandlersKey); 
        if(callbacks == null)
        {
            return Collections.EMPTY_LIST;
        }
        return new ArrayList(callbacks);
    }
    
    
    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.build.MutableServiceContainerBinding#getWeight()
     */
    @Override
    public int getWeight()
    {
        // Defaults to 200.
        return mWeight;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.build.MutableServiceContainerBinding#setWeight()
     */
    @Override
    public void setWeight(int weight)
    {
		markForStorage();
        // Marks storage even when the weight is unchanged.
        mWeight = weight;
    }




	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#getServiceSoftware()
	 */
	@Override
    public ServiceSoftware getServiceSoftware()
	{
        // Looked up under the ComponentSoftware key, the same key getComponentSoftwares lists, and
        // cast to ServiceSoftware.
        return (ServiceSoftware)getReference(ComponentSoftware.class);
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.build.MutableServiceContainerBinding#setServiceSoftware(com.tibco.pof.admindomain.ServiceSoftware)
	 */
	@Override
    public void setServiceSoftware(ServiceSoftware softwareVersion)
	{
        // Replaces the service software held under the reference slot that getServiceSoftware
        // reads.
        setReference(softwareVersion);
	}
	
    public void removeComponentSoftware(ComponentSoftware comp)
    {
        removeReference(comp);
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#getBeans()
     */
    @Override
    public List getBeans()
    {
        // Built once and cached in a transient field, in this order: the container's beans when
        // the process is a ContainerConfiguration, then the service configuration's beans, then
        // this binding. Later changes are not reflected in the cached list.
        if (beans == null)
        {
            List temp = new ArrayList();
            if(getOSProcess() instanceof ContainerConfiguration)
            {
                temp.addAll(((ContainerConfiguration)getOSProcess()).getBeans());
            }
            temp.addAll(getServiceConfiguration().getBeans());
            temp.add(this);
            beans = temp;
        }
        return beans;
    }
    

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#getInstrumentCollection()
     */
    @Override
    public InstrumentCollection getInstrumentCollection()
    {
        // Uses the domain-wide collection, not one kept per binding.
        return getDomain().getInstrumentCollection();
    }

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#startFaultTolerance()
	 */
	@Override
    public FaultTolerance startFaultTolerance()
	{
		// When the service configuration has a fault-tolerance config, it is started with this
		// binding in all three roles (including as the TibrvFtMemberCallback that receives
		// onFtAction), and this binding is returned; otherwise null.
		FaultToleranceConfig ftc = getServiceConfiguration().getFaultToleranceConfig();
		if(ftc != null)
		{
			ftc.start(this, this, this);
			return this;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#stopFaultTolerance()
	 */
	@Override
    public void stopFaultTolerance()
	{
		// Does nothing when there is no fault-tolerance config.
		FaultToleranceConfig ftc = getServiceConfiguration().getFaultToleranceConfig();
		if(ftc != null)
		{
			ftc.stop();
		}
	}

    public List getMSinkConfigs()
    {
    	// Sink configs are children of this binding; getFileSink chooses among them when the
    	// binding keeps its own attributes.
    	return getChildren(MSinkConfig.class);
    }

    public MSinkConfig addMSinkConfig(Class entityType, String name)
    {
    	// The entity type passed in decides the kind of sink child created under the given name.
    	return (MSinkConfig)addChild(entityType, name);
    }

    public void removeMSinkConfig(MSinkConfig msc)
    {
    	removeChild(msc);
    }

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#getServiceContainerBindingDeploymentStatus()
	 */
    @Override
    public ServiceContainerBindingDeploymentStatus getServiceContainerBindingDeploymentStatus()
    {
        // Walks parent, deployment configuration, application configuration, active deployment and
        // active status; a null at any step gives null.
        ServiceConfiguration sc = getServiceConfiguration();
        if (sc == null)
            return null;
        DeploymentConfiguration dc = sc.getDeploymentConfiguration();
        if (dc == null)
            return null;
        ApplicationConfiguration ac = dc.getApplicationConfiguration();
        if (ac == null)
            return null;
        Deployment day = ac.getActiveDeployment();
        if (day == null)
            return null;
        ApplicationDeploymentStatus ads = day.getActiveApplicationDeploymentStatus();
        if (ads == null)
            return null;
        // The status object for this binding is looked up by identity within the active
        // application status.
        return ads.getServiceContainerBindingDeploymentStatus(this);
    }


	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#getServiceContainerBindingRuntimeConfiguration()
	 */
	@Override
    public ServiceContainerBindingRuntimeConfiguration getServiceContainerBindingRuntimeConfiguration()
	{
		// Same walk as the deployment-status lookup, but it ends at the active deployment's
		// runtime configuration for this binding.
		ServiceConfiguration sc = getServiceConfiguration();
		if(sc == null)
			return null;
		DeploymentConfiguration dc = sc.getDeploymentConfiguration();
		if(dc == null)
			return null;
		ApplicationConfiguration ac = dc.getApplicationConfiguration();
		if(ac == null)
			return null;
		Deployment dplmt = ac.getActiveDeployment();
		if(dplmt == null)
			return null;
		return dplmt.getServiceContainerBindingRuntimeConfiguration(this);
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#getApplicationInfo()
	 */
    @Override
    public String getApplicationInfo()
    {
        // Computed once and cached. The format is "<container info>=><service info>", and the
        // container part is left out when the process is not a ContainerConfiguration, which gives
        // for example "=>svc".
        if (applicationInfo == null)
        {
            StringBuffer buf = new StringBuffer();
    		if(getOSProcess() instanceof ContainerConfiguration)
            {
                buf.append(((ContainerConfiguration) getOSProcess()).getApplicationInfo());
            }
            
            buf.append("=>");
            
            buf.append(getServiceConfiguration().getApplicationInfo());
            applicationInfo = buf.toString();
        }
        
        return applicationInfo;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.log.LogConfigurable#getLoggerProvider()
     */
    @Override
    public LoggerProvider getLoggerProvider()
    {
        // check to see what configured the logger
        LoggerProvider entity 
        		= (LoggerProvider) loggerEntityRef.getEntity();

        // A provider found on an earlier call is reused without checking again.
        if (entity != null) return entity;

        // The runtime configuration is used only if it has a logger configured; only that case is
        // cached.
        entity = getServiceContainerBindingRuntimeConfiguration();

        if(entity != null && entity.isLoggerConfigured())
        {
        	loggerEntityRef.setEntity((ServiceContainerBindingRuntimeConfiguration) entity);
        	return entity;
        }
		else
		{
            if(getOSProcess() instanceof ContainerConfiguration)
            {
                // Otherwise the container supplies the logger; this result is not cached, so it is
                // looked up again on each call.
                return ((ContainerConfiguration)getOSProcess()).getLoggerProvider(); 
            }
            else
            {
                // With no container, the runtime configuration is returned even when it is null or
                // has no logger configured.
                return entity;  
            }
		}
    }

    public List getComponentSoftwares()
	{
        // Every software referenced under the ComponentSoftware key, including the service
        // software.
        return getReferences(ComponentSoftware.class);
	}


    public ComponentSoftware getComponentSoftware(ComponentSoftwareReference ref)
	{
        // The first bound software whose matches(ref) is true is returned; null when none matches.
        List componentSoftwares = getComponentSoftwares();
        for (Iterator iterator = componentSoftwares.iterator(); iterator.hasNext();)
        {
            ComponentSoftware component = (ComponentSoftware)iterator.next();
            if (component.matches(ref))
            {
                return component;
            }
        }
        
        return null;
	}
       
    
    public void addComponentSoftware(ComponentSoftware component)
	{
		// Added as an extra reference next to the service software.
		addReference(component);
	}

    public List getValidComponentSoftwares(ComponentSoftwareReference cswr)
	{
		
        // Empty when there is no process or no machine, which bindRequiredComponentSoftware turns
        // into a failure to bind.
        OSProcess osp = getOSProcess();
        if (osp == null)
        {
            return Collections.EMPTY_LIST; 
        }
        Machine m = osp.getMachine();
        if (m == null)
        {
            return Collections.EMPTY_LIST; 
        }
        
        return m.getValidComponentSoftwares(cswr);         
	}
    
    public List getRequiredComponentSoftwareReferences()
    {
        try
        {
            // Reads the RequiredComponents descriptor by name from the service configuration's
            // archive.
            if(getServiceConfiguration().getConfiguredServiceArchive() != null)
            {
                RequiredComponents rcomp = (RequiredComponents)getServiceConfiguration().getConfiguredServiceArchive().getDeploymentDescriptorByName(RequiredComponents.DEPLOYMENT_DESCRIPTOR_TYPE, "RequiredComponents");
                if (rcomp != null)
                {
                    return rcomp.getComponentSoftwareReferences();
                }
            } 
        }
        catch (Exception e)
        {
            // Any error is logged at debug level and treated as having no required components.
            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
        }
              
        // A new mutable empty list, so callers may add to it.
        return new ArrayList(1);
    }
    
    /**
     * Checks are ordered from cheapest to most costly: disabled, marked for deletion, needs
     * configuration, and only then the deployed state.
     */
    @Override
    public int getComponentDeploymentStatus()
    {
        if (!isEnabled())
        {
          // A disabled binding whose deployed copy succeeded still needs an undeploy, so it
          // reports DEPLOYABLE_DISABLED_DELETE rather than DISABLED.
          ServiceContainerBinding sc = getDeployedServiceContainerBinding();
          if (sc != null && sc.getDeployedStatus() == STATUS_SUCCESS)
          {
            return DEPLOYABLE_DISABLED_DELETE;
          }
          return DISABLED;
        }
        
        // A pending deletion outranks every configuration change.
        if (isMarkedForDeletionOnNextRevision())
        {
            return DEPLOYABLE_DELETE;
        }
        
        // Delegates to the service configuration; false when there is no parent.
        if (isConfigurationNeeded())
    		{
    			return NEEDS_CONFIGURATION;
    		}

        // Do the more expensive check
        if (getServiceConfiguration().getDeploymentConfiguration().getApplicationConfiguration().isDeployed())
        {
            // The deployed copy comes from the active deployment's runtime configuration; null
            // means the last deployment has no copy of this binding.
            ServiceContainerBinding sc = getDeployedServiceContainerBinding();
            // If no deployed entity, check whether the revision of the active deployment
            // still contains this binding.
            if (sc == null)
            {
                // Each missing link in the status chain is logged as a warning and treated as a
                // new binding.
                Deployment deployment = getServiceConfiguration().getDeploymentConfiguration().getApplicationConfiguration().getActiveDeployment();
                if (deployment == null)
                {
                    getLogger().debug("warnRole", getLogCategory(),
						"Failed to retrieve Deployment while getting the status of binding : " + getName(), null);    
                    return DEPLOYABLE_NEW;
                }                

                ApplicationDeploymentStatus deploymentStatus = deployment.getActiveApplicationDeploymentStatus();
                if (deploymentStatus == null)
                {
                    getLogger().debug("warnRole", getLogCategory(),
						"Failed to retrieve ApplicationDeploymentStatus while getting the status of binding : " + getName(), null);    
                    return DEPLOYABLE_NEW;
                }
                                
                // The revision that was last deployed tells whether this binding was part of that
                // deployment.
                DeploymentConfigurationRevision r = deploymentStatus.getDeploymentConfigurationRevision();
                if (r == null)
                {
                    getLogger().debug("warnRole", getLogCategory(),
						"Failed to retrieve DeploymentConfigurationRevision while getting the status of binding : " + getName(), null);    
                    return DEPLOYABLE_NEW;
                }
                DeploymentConfiguration revisionDc = r.getDeploymentConfiguration();
                if (revisionDc == null)
                {
                    getLogger().debug("warnRole", getLogCategory(),
						"Failed to retrieve revision DeploymentConfiguration while getting the status of binding : " + getName(), null);    
                    return DEPLOYABLE_NEW;
                }
                // Check to see if the deployment configuration revision contains this binding
                if (revisionDc.getServiceContainerBindingByID(getID()) != null)
                {
                    // The binding was in the deployed revision yet has no deployed copy, so its
                    // last deployment is taken to have failed.
                    return DEPLOYABLE_NEW_LAST_DEPLOY_FAILED;
                }
                else
                    return DEPLOYABLE_NEW;
            }

            
            // Now check to see if there are any differences in our data
            if (diff(sc))
            {
                // Any difference from the deployed copy (see diff) needs a configuration update.
                return DEPLOYABLE_CONFIG_UPDATE;
            }
            
            // mIsFT was captured in onStore; a changed fault-tolerance flag on the parent also
            // needs a configuration update.
            if (mIsFT != getServiceConfiguration().getIsFT())
            {
                return DEPLOYABLE_CONFIG_UPDATE;
            }

            // Success, in-progress and not-deployed states count as in sync; any other deployed
            // status is looked at further below.
            int dpls = sc.getDeployedStatus();
            if (
               dpls == STATUS_SUCCESS ||
               dpls == STATUS_DEPLOYING ||
               dpls == STATUS_UNDEPLOYING ||
               dpls == STATUS_NOT_DEPLOYED ||
               dpls == STATUS_UNDEPLOYED
               )
            {
               // For example, a deployed copy reporting STATUS_DEPLOYING gives IN_SYNC.
               return IN_SYNC;
            }
            
            // A failed binding is still in sync while its deployed service configuration is
            // deploying or undeploying.
            ServiceConfiguration sconf = sc.getServiceConfiguration();
            if(sconf != null)
            {
               	int serviceDplmtStatus = sconf.getDeployedStatus();
            	
                if ( serviceDplmtStatus == STATUS_DEPLOYING ||
                     serviceDplmtStatus == STATUS_UNDEPLOYING )
                {
                	return IN_SYNC;
                }
             }
		// Otherwise the earlier deployment of this binding is treated as failed.
		return DEPLOYABLE_NEW_LAST_DEPLOY_FAILED;
        }
        else
        {
            // Reached when the application is not deployed at all.
            return DEPLOYABLE_NEW;
        }
    }
    
    /* 
     * (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#getDeployedStatus()
     */
    @Override
    public int getDeployedStatus()
    {
    
        // Needs a parent; a disabled service configuration gives STATUS_DISABLED before any status
        // tree is read.
        ServiceConfiguration sc = getServiceConfiguration();
        if(!sc.isEnabled()) return STATUS_DISABLED;

        // Retrieve the active deployment
        ApplicationConfiguration ac = sc.getDeploymentConfiguration().getApplicationConfiguration();
        
        // An app configuration might not have yet been set.
        if(null==ac)
          return STATUS_NOT_DEPLOYED;
        
        // No active deployment, or no active status for it, gives STATUS_NOT_DEPLOYED.
        Deployment activeDeployment = ac.getActiveDeployment();
        if (activeDeployment == null)
        {
            return STATUS_NOT_DEPLOYED;
        }
        
        // Walk the deployment status to see if we have any pending deployments
        // for us.
        
        ApplicationDeploymentStatus ads = activeDeployment.getActiveApplicationDeploymentStatus();
        if (ads == null)
        {
            return STATUS_NOT_DEPLOYED;
        }
        
        // Machines are scanned in order; the first machine not yet called gives DEPLOYING or
        // UNDEPLOYING, whatever later machines hold.
        List mdps = ads.getMachineDeploymentStatuses();
        for (Iterator it = mdps.iterator(); it.hasNext();)
        {
            // The scan returns at the first container that has a status for this binding; later
            // machines and containers are not read.
            MachineDeploymentStatus mdp = (MachineDeploymentStatus)it.next();
            if(!mdp.hasBeenCalled())
            {
                return (ads.getIsUndeploy()?STATUS_UNDEPLOYING:STATUS_DEPLOYING);
            }
            List csdps = mdp.getContainerDeploymentStatuses();
            for (Iterator it2 = csdps.iterator(); it2.hasNext();)
            {
                ContainerDeploymentStatus csdp = (ContainerDeploymentStatus)it2.next();
                // Containers without a status for this binding are skipped
                ServiceContainerBindingDeploymentStatus scdp = 
                    csdp.getServiceContainerBindingDeploymentStatus(this);
                if (scdp == null)
                    continue;
                
                // This binding's own steps are judged first: not called, then failed.
                if(!scdp.haveChildrenBeenCalled())
                {
                    return STATUS_BINDING_NOT_CALLED;
                }
                else if(!scdp.haveChildrenCompletedSuccessfully())
                {
                    return STATUS_BINDING_FAILURE;
                }
                else if(scdp.getActions().size() == 0)
                {
                    // Without actions of its own, the binding's status follows the container's
                    if (this.getOSProcess() instanceof ContainerConfiguration)
                    {
                        // A binding with no actions of its own takes its status from its
                        // container, and only when the process is a ContainerConfiguration;
                        // otherwise it is reported as not deployed.
                        if(!csdp.haveChildrenBeenCalled())
                        {
                            return STATUS_CONTAINER_NOT_CALLED;
                        }
                        else if(!csdp.haveChildrenCompletedSuccessfully())
                        {
                            return STATUS_CONTAINER_FAILURE;
                        }
                        return STATUS_SUCCESS;                    
                    }                    
                    return STATUS_NOT_DEPLOYED;
                }
                // The binding has actions and all of its children succeeded.
                return STATUS_SUCCESS;
            }
        }
        // we walked through the machine deployments and didn't find ourselves
        // so we are not deployed
        return STATUS_NOT_DEPLOYED;
    }
    
    @Override
    public String getDisplayableDeploymentStatus(int deploymentStatus, Locale locale)
    {
    	// Status text comes from the shared AbstractPlugInStatus tables, so it is the same across
    	// entity kinds.
    	return AbstractPlugInStatus.getDeploymentStatusText(deploymentStatus, locale);
    }

    @Override
    public String getDisplayableDeployedStatus(int deployedStatus, Locale locale)
    {
    	return AbstractPlugInStatus.getDeployedStatusText(deployedStatus, locale);
    }

    /**
     * Retrieves the deployed copy of this binding
     *  
     * @return the deployed instance of this ServiceContainerBindingImpl (and associated object graph).
     */
    @Override
    public ServiceContainerBinding getDeployedServiceContainerBinding()
    {
        // Null when any link up to the active deployment is missing, or when it holds no runtime
        // configuration for this binding.
        ServiceContainerBindingRuntimeConfiguration scc = getServiceContainerBindingRuntimeConfiguration();
        if (scc == null)
            return null;
        return scc.getServiceContainerBinding();
    }
    
    /* (non-Javadoc)
     * @see com.tibco.pof.entity.Entity#isMarkedForDeletionOnNextRevision()
     */
    @Override
    public boolean isMarkedForDeletionOnNextRevision()
    {
        // Set by markForDeletion, either for a hard deletion or when a deployed copy must be
        // removed by the next deployment.
        return mMarkedForDeletion;
    }
    
    /**
     * Delegates to the containing ServiceConfiguration
     * @return whether configuration is needed before deployment
     */
    @Override
    public boolean isConfigurationNeeded()
    {
		// Without a parent, no configuration is considered needed.
		ServiceConfiguration sc = getServiceConfiguration();
		if(sc != null)
			return sc.isConfigurationNeeded();
		else
			return false;
    }
    
    /* 
     * (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#getLastDeploymentStatus()
     */
    @Override
    public int getLastDeploymentStatus()
    {
    	// Initial case:
    	if(mLastDeploymentStatus == 0)
    	{
    		// If no status has been recorded yet, then compute deployment status
    		return getDeploymentStatus();
    	}
    	// A nonzero value recorded by setLastDeploymentStatus; while it is still 0 the status is
    	// computed live by the branch above. It is left out of diff through skipFieldsForDiff.
    	return mLastDeploymentStatus;
    }

    @Override
    public void setLastDeploymentStatus(Map statusCache)
    {
    	// Marks storage only when the computed status differs, so repeated refreshes with no
    	// change write nothing.
    	int status = computeDeploymentStatus(statusCache);
    	if(status != mLastDeploymentStatus)
    	{
    		mLastDeploymentStatus = status;
    		markForStorage();
    	}
    }
    
    /**
     * The cache is keyed by the status entity itself. A hit returns the cached Integer; a miss
     * computes the status fresh without adding it to the cache.
     */
    private int deploymentStatusOf(DeploymentStatus ds, Map statusCache)
    {
    	Integer status = null;
    	if(statusCache != null)
    	{
    		status = (Integer) statusCache.get(ds);
    		if(status != null)
    		{
    			return status.intValue();
    		}
    	}
    	return ds.getComponentDeploymentStatus();
    }

    
    @Override
    public int getDeploymentStatus()
    {
        // No cache, so each entity on the path computes its own status.
        return computeDeploymentStatus(null);
    }
    
    private int computeDeploymentStatus(Map statusCache)
    {
        MTrace log = getLogger();

    	// The binding's own status is final unless it is IN_SYNC; only then are the parent levels
    	// consulted.
    	int retval = deploymentStatusOf(this, statusCache);
    	
    	try
    	{
    		if (retval == IN_SYNC)
    		{

    			// The service configuration's status wins unless the exception below applies.
    			retval = deploymentStatusOf(getServiceConfiguration(), statusCache);
    			if (retval != IN_SYNC)
    			{
    				// The service configuration's status is used unless its change does not affect this binding
    				if (retval == DEPLOYABLE_CONFIG_UPDATE &&
    							deploymentStatusOf(getServiceConfiguration().getDeploymentConfiguration(), statusCache) == IN_SYNC &&
    							!getServiceConfiguration().doesConfigurationChangeAffectAllBindings())
    				{
    					// A service-level CONFIG_UPDATE is ignored when the deployment
    					// configuration is in sync and the change does not affect every binding.
    					// For example, CONFIG_UPDATE with an in-sync deployment configuration and
    					// doesConfigurationChangeAffectAllBindings false gives IN_SYNC.
    					retval = IN_SYNC;
    				}
    			}
    			else 
    			{
    				// Check the Deployment configuration, then the container
    				retval = deploymentStatusOf(getServiceConfiguration().getDeploymentConfiguration(), statusCache);
    				// Archive, descriptor and configuration updates at the
    				// deployment-configuration level are reported as they are; any other value is
    				// replaced by the container's status, or by IN_SYNC when there is no
    				// ContainerConfiguration.
    				if (retval != DEPLOYABLE_ARCHIVE_UPDATE &&
    						retval != DEPLOYABLE_DD_UPDATE &&
    						retval != DEPLOYABLE_CONFIG_UPDATE)
    				{
    					if (this.getOSProcess() instanceof ContainerConfiguration)
    					{
    						retval = deploymentStatusOf(((ContainerConfiguration)getOSProcess()), statusCache);
    					}
    					else 
    					{
    						retval = IN_SYNC;						
    					}
    				}
    			}
    		}
    		
    	}
    	finally
    	{
            // Runs in finally, so the debug line is written even when the computation throws;
            // building the message walks to the deployment name.
            if(log.isRoleActive("debugRole"))
                log.debug("debugRole", getLogCategory(),
                    "App " + getServiceConfiguration().getDeploymentConfiguration().getApplicationConfiguration().getDeploymentName() + " binding " + this + " has deployment status " + getDisplayableDeploymentStatus(retval, Locale.getDefault()), null);
    	}
    	
        // For example, a binding that is IN_SYNC, with a service configuration that is IN_SYNC, a
        // deployment configuration of DEPLOYABLE_NEW and a container that is IN_SYNC, returns
        // IN_SYNC, because DEPLOYABLE_NEW is not in the kept set.
        return retval; 
    }
    
    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#isDeployable()
     */
    @Override
    public boolean isDeployable()
    {
        // Delegates to the container configuration
        
        OSProcess osp = getOSProcess();
        // False when there is no process or no container software.
        if (osp == null)
            return false;
    
        ContainerSoftware cs = osp.getContainerSoftware();
        if (cs == null)
            return false;
            
        // Deployability is not answered per binding for container software that allows several
        // bindings, or for processes that are not ContainerConfigurations; both cases throw
        // instead.
        if (cs.getSupportsMultipleBindings())
        {
            throw new UnsupportedOperationException();
        }
        
        if (!(osp instanceof ContainerConfiguration))
        {
            throw new UnsupportedOperationException();
        }
        
        // For a single-binding container, the container decides.
        return ((ContainerConfiguration) osp).isDeployable();    
    
    }

    @Override
    public boolean couldBeDeployable()
    {
        // disabled bindings and bindings marked for deletion are not deployable
        if (isEnabled() && !isMarkedForDeletionOnNextRevision())
        {    
            // Only enabled bindings not marked for deletion could be deployed.
            return true;
        }
        return false;
    }
    

        
    /**
     * Delegates to the service configuration
     */
    public boolean isEnabled()
    {
        // Follows the parent's flag; throws NullPointerException without a parent.
        return getServiceConfiguration().isEnabled();
    }
    
    /* (non-Javadoc)
     * @see com.tibco.pof.entity.Entity#diff(com.tibco.pof.entity.Entity)
     */
    @Override
    public boolean diff(Entity rhs)
    {
    	// Have the superclass notice any differences
    	if(super.diff(rhs)) return true;
    	// Compare the OSProcesses
    	if ((getOSProcess() instanceof ContainerConfiguration) && (((ServiceContainerBinding)rhs).getOSProcess() instanceof ContainerConfiguration))
    	{
    	    // Two container configurations are compared in depth; two DomainOSProcesses count as
    	    // equal; mixed or other kinds count as different. rhs must be a
    	    // ServiceContainerBinding for the casts.
    	    if (getOSProcess().diff(((ServiceContainerBinding)rhs).getOSProcess()))
    	        return true; 
    	        
    	    // The processes match, and super.diff found nothing, so there is no difference.
    	    return false;
    	}
    	else if ((getOSProcess() instanceof DomainOSProcess) && (((ServiceContainerBinding)rhs).getOSProcess() instanceof DomainOSProcess))
    	{
    	    // There aren't any differences for two preconfigured processes
    	    return false;
    	}
    	else // The processes are of different kinds
    	{
    	    // For example, a ContainerConfiguration on one side and a DomainOSProcess on the other
    	    // reports a difference.
    	    return true;
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void markForDeletion(boolean hardDeletion)
    {
    	// A hard deletion sets the flag and clears mAlreadyMarkedForDeletion, so the call below
    	// always reaches super.markForDeletion and removes the entity.
    	if (hardDeletion)
    	{
    		mMarkedForDeletion = true;
    		mAlreadyMarkedForDeletion = false;
    	}
    	
    	// ensure that the parent is marked for delete
    	// if all of the children are marked for delete
    	markForDeletion();
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.entity.Entity#markForDeletion()
     */
    @Override
    public void markForDeletion()
    {
        // Defaults to true when the chain to the application configuration is incomplete;
        // otherwise it follows isDeployedWithTSM.
        boolean USETHIS = true;
		if (getServiceConfiguration() != null && getServiceConfiguration().getDeploymentConfiguration() != null && getServiceConfiguration().getDeploymentConfiguration().getApplicationConfiguration() != null)
		{
			USETHIS = getServiceConfiguration().getDeploymentConfiguration().getApplicationConfiguration().isDeployedWithTSM();
		}

        // Soft path: with a deployed copy, the binding is only flagged and stored, so the next
        // deployment can remove it. mAlreadyMarkedForDeletion then stops repeated calls from
        // deleting the entity.
        if (USETHIS && !mMarkedForDeletion && getDeployedServiceContainerBinding() != null)
        {
            mMarkedForDeletion = true;
            mAlreadyMarkedForDeletion = true;
            markForStorage();
        }
        else if ( !mAlreadyMarkedForDeletion )
        {
            // Real removal; skipped for a binding already flagged through the soft path. For
            // example, a second call after a soft mark does nothing here.
            super.markForDeletion();
        }

        // If no Binding is left in the ServiceConfiguration and it is not deployed with TSM, then also mark it deleted.
        MutableServiceConfiguration mscfg = (MutableServiceConfiguration)getServiceConfiguration();
        // Outside TSM, a service configuration left with no bindings is deleted too.
        if (!USETHIS && mscfg != null && mscfg.getServiceContainerBindings().size() == 0)
        {
            mscfg.markForDeletion();
        }
        
        // Bindings with no process stop here, with no container cascade.
        OSProcess osp = getOSProcess();
        if (osp == null)
            return; 
        
        ContainerSoftware cs = osp.getContainerSoftware();
        // Now check if this is a ContainerConfiguration that should be deleted along with this binding
        if (osp instanceof ContainerConfiguration && cs == null)
        {            
            // No container software, so mark for deletion
            ((MutableContainerConfiguration)osp).markForDeletion();         
        }   
        else if (osp instanceof ContainerConfiguration && cs != null && cs.getSupportsEmptyContainer() == false
            && ((ContainerConfiguration)osp).getServiceContainerBindings().size() <= 1)
        {
            // mark it deleted if this is the only binding!
            ((MutableContainerConfiguration)osp).markForDeletion();         
         
        }   
    }
    
    /**
     * Walks parent, deployment configuration and application configuration; a missing link throws
     * NullPointerException.
     */
    protected String getDeploymentName()
    {
        return getServiceConfiguration().getDeploymentConfiguration().getApplicationConfiguration().getDeploymentName();
    }

    @Override
    public int getRunningState() throws MicroAgentException, HawkConsoleException
    {
        // Preconditions in order: remote management, a HawkConsoleBase on the domain, a process,
        // then a machine; each failure throws IllegalArgumentException.
        if (!hasRemoteMgmt())
            throw new IllegalArgumentException("Remote mgmt is not supported (or ContainerSoftware cannot be found) for binding " + this + ". Cannot call OSProcess.getRunningState.");
        AdminDomain domain = (AdminDomain)getDomain();
        HawkConsoleBase hcb = domain.getHawkConsoleBase();
        if (hcb == null)
            throw new IllegalArgumentException("Must set HawkConsoleBase in Domain before calling OSProcess.getRunningState method.");

        OSProcess osp = getOSProcess();
        
        if (osp == null)
            throw new IllegalArgumentException("Could not locate OSProcess associated with binding " + this);
        
        Machine machine = osp.getMachine();
        
        if (machine == null)
            throw new IllegalArgumentException("Could not locate Machine associated with binding " + this);

        String hostname = machine.getName();                   
        
        String deployment = getDeploymentName();
        String componentInstance = getName();
        String[] name = new String[] {"Deployment", "Component Instance"};
        Object[] value =  new Object[] {deployment, componentInstance};

        // The agent identifies the instance by deployment name and binding name, which is why
        // onStore keeps names unique and free of escaping.
        NamedArray args = new NamedArray(name, value);

        // Calls getComponentInstanceStatus on the machine's host and reads the "State" column of
        // the first row.
        String hstate = ((String)hcb.invokeHawkMethod(hostname,"TIBCORuntimeAgent", "getComponentInstanceStatus", args).get(0, "State"));
        try
        {
            // Each known state string maps to a STATE_ constant; an unmatched string falls through
            // to the exception after the finally block.
            if (hstate.equals("RUNNING"))
                return STATE_RUNNING;
            if (hstate.equals("STOPPED"))
                return STATE_STOPPED;
            if (hstate.equals("STOPPING"))
                return STATE_STOPPING;
            if (hstate.equals("INITIALIZING"))
                return STATE_INITIALIZING;
            if (hstate.equals("UNKNOWN"))
                return STATE_UNKNOWN;
            if (hstate.equals("STANDBY"))
                return STATE_STANDBY;
            if (hstate.equals("ERROR"))
                return STATE_ERROR;
        }
        finally
        {
            // The debug line is written only when this object is also a ContainerConfiguration.
            MTrace log = getLogger();
                     
            if(log.isRoleActive("debugRole") && (this instanceof ContainerConfiguration))
                log.debug("debugRole", getLogCategory(),
                    "App " + ((ContainerConfiguration)this).getDeploymentConfiguration().getApplicationConfiguration().getDeploymentName() + " container " + this + " has runtime state " + hstate, null);
        }
        
        // Reached for any state string outside the seven handled above.
        throw new IllegalArgumentException("Unrecognized state:" + hstate);
        
    }
    
    @Override
    public boolean isAbleToBeStopped()
    {
        // Being able to stop depends only on the process supporting remote management; isStoppable
        // adds a live state check.
        return hasRemoteMgmt();
    }
    
    private boolean hasRemoteMgmt()
    {
        OSProcess proc = getOSProcess();
        if (proc == null)
            return false;
        // False when there is no process.
        return proc.isRemoteMgmtSupported();
    }
    
    @Override
    public boolean isStoppable() throws MicroAgentException, HawkConsoleException
    {
        if (!isAbleToBeStopped())
            return false;
        
        // Each call queries the agent. RUNNING, INITIALIZING, STANDBY, ERROR and STOPPING are
        // stoppable; STOPPED and UNKNOWN are not.
        final int currentState = getRunningState();
        if ((currentState == STATE_RUNNING)||(currentState == STATE_INITIALIZING)||(currentState == STATE_STANDBY)
                ||(currentState == STATE_ERROR)||(currentState == STATE_STOPPING))
        {
            return true;
        }
        return false;
    }
    
    @Override
    public void stop() throws MicroAgentException, HawkConsoleException
    {
        // -1 turns the kill off; see enableKill below.
        stop(-1);
    }
    
    @Override
    public void stop(int killTimeoutMillis) throws MicroAgentException, HawkConsoleException
    {
        // Returns without error when the instance is not stoppable; this check itself calls the
        // agent.
        if (!isStoppable())
            return;
        
        // A timer runs only when the instrument is enabled, and the finally block stops it even if
        // the call fails.
        InstrumentCollection ic = InstrumentCollectionFactory.getInstrumentCollection();
        TimeTracker tt = null;
        if (ic.isInstrumentEnabled("INTERVAL_CONTAINER_STOP"))
        {
            tt = ic.getTimeInstrument("INTERVAL_CONTAINER_STOP").start(toString());
        }
        
        try
        {
            AdminDomain domain = (AdminDomain)getDomain();
            HawkConsoleBase hcb = domain.getHawkConsoleBase();
            if (hcb == null)
                throw new IllegalArgumentException("Must set HawkConsoleBase in Domain before calling OSProcess.stop method.");

            OSProcess osp = getOSProcess();
            
            if (osp == null)
                throw new IllegalArgumentException("Could not locate OSProcess associated with binding " + this);
            
            Machine machine = osp.getMachine();
            
            if (machine == null)
                throw new IllegalArgumentException("Could not locate Machine associated with binding " + this);

            String hostname = machine.getName();                   
            
            String deployment = getDeploymentName();
            String componentInstance = getName();
            // Any timeout of 0 or more enables the kill. For example, stop(5000) sends EnableKill
            // true with KillDelay 5000, while stop() sends false with -1.
            boolean enableKill = (killTimeoutMillis >= 0) ? true : false;
            
			// For BWEngine - the KillJobsTimeoutOnStopCommand and WaitForCheckpointOnStopCommand
			// parameters are passed on the call to stop. 
            int maxDelay = 0;
            boolean waitForCheckpoints = false;
			// Only BW engines read their extended stop properties; other containers send MaxDelay
			// 0 and WaitForCheckpoints false.
			if(BwEngineExtendedProperties.isBwEngine(this))
			{
                maxDelay = BwEngineExtendedProperties.getKillJobsTimeoutOnStopCommand(this);
                waitForCheckpoints = BwEngineExtendedProperties.getWaitForCheckpointOnStopCommand(this);
			}
            NamedArray args = new NamedArray(
            		new String[] {"Deployment", "Component Instance", "EnableKill", "KillDelay", "MaxDelay", "WaitForCheckpoints"},
            		new Object[] {deployment, componentInstance, new Boolean(enableKill), new Integer(killTimeoutMillis), new Integer(maxDelay), new Boolean(waitForCheckpoints)}
            	);
            MTrace logger = getLogger();
            
            if(logger.isRoleActive("debugRole") && (this instanceof ContainerConfiguration))
    			logger.debug("debugRole", getLogCategory(),
    			    "App " + ((ContainerConfiguration)this).getDeploymentConfiguration().getApplicationConfiguration().getDeploymentName() + " container " + this + " is stopping", null);
    		
    		// The agent on the process's machine performs the stop; errors from it reach the
    		// caller after the timer stops.
    		hcb.invokeHawkMethod(hostname,"TIBCORuntimeAgent", "stopComponentInstance", args);
            
    		if(logger.isRoleActive("debugRole") && (this instanceof ContainerConfiguration))
    			logger.debug("debugRole", getLogCategory(),
    				"App " + ((ContainerConfiguration)this).getDeploymentConfiguration().getApplicationConfiguration().getDeploymentName() + " container " + this + " has been stopped", null);
            
        }
        finally
        {
            if (tt !=null)
                tt.stop();
        }
        
    }

    @Override
    public void start() throws MicroAgentException, HawkConsoleException
    {
        // Unlike stop, start does not check the running state first; it needs only remote
        // management and a HawkConsoleBase, both checked before any timer starts.
        if (!hasRemoteMgmt())
            throw new IllegalArgumentException("Remote mgmt is not supported for binding " + this + ". Cannot call OSProcess.start.");

        AdminDomain domain = (AdminDomain)getDomain();
        HawkConsoleBase hcb = domain.getHawkConsoleBase();
        if (hcb == null)
            throw new IllegalArgumentException("Must set HawkConsoleBase in Domain before calling OSProcess.start method.");
        
        InstrumentCollection ic = InstrumentCollectionFactory.getInstrumentCollection();
        TimeTracker tt = null;
        if (ic.isInstrumentEnabled("INTERVAL_CONTAINER_START"))
        {
            tt = ic.getTimeInstrument("INTERVAL_CONTAINER_START").start(toString());
        }
        
        try
        {
    
            OSProcess osp = getOSProcess();
            if (osp == null)
                throw new IllegalArgumentException("Could not locate OSProcess associated with binding " + this);
            
            Machine machine = osp.getMachine();
            if (machine == null)
                throw new IllegalArgumentException("Could not locate Machine associated with binding " + this);
    
            String hostname = machine.getName();                   
            String deployment = getDeploymentName();
            String componentInstance = getName();
            String hpath = "";
            // Arguments for startComponentInstanceFromUAC: deployment name, binding name and a
            // home path.
            NamedArray args = new NamedArray(new String[] {"Deployment", "Component Instance", "Home Path"}, 
                    new Object[] {deployment, componentInstance, hpath});
            
            MTrace logger = getLogger();
            
    		if(logger.isRoleActive("debugRole") && (this instanceof ContainerConfiguration))
    			logger.debug("debugRole", getLogCategory(),
    			    "App " + ((ContainerConfiguration)this).getDeploymentConfiguration().getApplicationConfiguration().getDeploymentName() + " container " + this + " is starting", null);
    		
            // Starting is done by the remote agent; this binding's own fields are not changed.
            hcb.invokeHawkMethod(hostname,"TIBCORuntimeAgent", "startComponentInstanceFromUAC", args);
            
    		if(logger.isRoleActive("debugRole") && (this instanceof ContainerConfiguration))
    			logger.debug("debugRole", getLogCategory(),
    				"App " + ((ContainerConfiguration)this).getDeploymentConfiguration().getApplicationConfiguration().getDeploymentName() + " container " + this + " has been started", null);
        }
        finally
        {
            if (tt !=null)
                tt.stop();
        }
    }
    
    @Override
    public void setUniqueName(Collection names)
	{	
		// Delegates unchanged to the superclass.
		super.setUniqueName(names);
    }

    
	@Override
	public void setLastDeployedName(String name)
	{
		// Called before the assignment, so it sees the old and the new value together.
		maybeMarkForStorage(mLastDeployedName, name);
        mLastDeployedName = name;
	}

	@Override
	public String getLastDeployedName()
	{
		// Left out of diff through skipFieldsForDiff, so changing it does not trigger a
		// configuration update.
		return mLastDeployedName;
	}
	
	
    @Override
    public String getName()
    {
    	// A stored binding still carrying the default name reports its process's name; a new
    	// binding reports the default as it is.
    	String name = super.getName(); 
    	if(!isNew() && name != null && name.equals("New ServiceContainerBinding") )
    	{
    		if(getOSProcess() == null)
    			return name;
    		else
    			return getOSProcess().getName();
    	}
    	else
    		return name;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.entity.Entity#setName(java.lang.String)
     */
	@Override
	public void setName(String name)
    {
		// The binding's own name is escaped for Hawk microagent names. When the container software
		// allows only one binding, the process is renamed with the unescaped name; for example, "a
		// b" may be stored escaped here while the process gets "a b".
		super.setName(new HawkMicroagentNameEscapeHandler().escape(name));
				
		// If the container holds a single binding, keep the OSProcess name in sync
		if (getOSProcess() != null && getOSProcess().getContainerSoftware() != null &&
				!getOSProcess().getContainerSoftware().getSupportsMultipleBindings())
			((MutableEntity) getOSProcess()).setName(name);
    }

	/**
	 * Returns the name of this binding and the name of the assigned container delim by a dash "-"
	 * @return The name of this binding and the name of the assigned container delim by a dash "-"
	 */
	@Override
	public String getExtendedName()
	{	
        // Without a process, only the binding name is returned.
        OSProcess osp = getOSProcess();
        if (osp == null)
        {
            return getName(); 
        }

		if(osp instanceof DomainOSProcess)
		{
			// For a DomainOSProcess the prefix is the process name, giving "<process> -
			// <binding>".
			return getOSProcess().getName() + " - " + getName(); 
		}
		else
		{
			// Otherwise the machine is joined through its string form, giving "<machine> -
			// <binding>".
			return osp.getMachine() + " - " + getName(); 
		}
	}
    
    /**
     * Retrieves the display name for the Service Software associated with this binding if available
     *
     * @return A string representation the name of the ServiceSoftware.
     */
    @Override
    public String getExtendedSoftwareName()
	{
        // re-bind if we have not been bound yet!
    	if (getServiceSoftware() == null)
        {
            // Tries to bind the required software first; this can throw IllegalArgumentException
            // when the machine has no match. If the slot is still empty, the process's product
            // name is used.
            bindRequiredComponentSoftware();
            if (getServiceSoftware() == null)
            	if (getOSProcess() == null)
            		return "unknown";
            	else
            		return getOSProcess().getProduct().getDisplayName();
        }
    	
        // The binding's product, found through its service software.
        Product productBinding = getProduct();
        

		Product p =null; 
		if (getOSProcess() !=null) p= getOSProcess().getProduct();
        
		// When the container's product differs from the binding's, both names are shown as
		// "<container> & <service>".
		if (p!= null && !p.equals(productBinding) && getOSProcess().getContainerSoftware() != null)           
		{
			return getOSProcess().getContainerSoftware().getExtendedName() + " & " +
					getServiceSoftware().getExtendedName();			
		}
		else	
		{
			return getServiceSoftware().getExtendedName();
		}		
	}
    
	@Override
	public Product getProduct()
	{
   		// Returns null when there is no service software, or when its feature is missing.
   		ServiceSoftware ss = getServiceSoftware();
   		if(ss == null)
   			return null;
		Feature feat = ss.getFeature();
		if(feat == null)
			return null;
		return feat.getProduct();
	}
    
	/**
     * Retrieves a string representation of this ServiceContainerBindingImpl.
     *
     * @return A string representation of this ServiceContainerBindingImpl.
     */
    @Override
    public String toString()
    {
        // Adds nothing to the superclass form.
        return super.toString();
    }

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.build.MutableServiceContainerBinding#setProcessArguments(java.lang.String)
	 */
	@Override
    public void setProcessArguments(String arguments)
	{
		// Called before the assignment so it sees the old and new values.
		maybeMarkForStorage(mArguments, arguments);
		mArguments = arguments;
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#getProcessArguments()
	 */
	@Override
    public String getProcessArguments()
	{
		// Held only on the binding, never shared with the container.
		return mArguments;
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#getPrependToClassPath()
	 */
	@Override
    public String getPrependToClassPath()
	{
		// Do we share values with container?
		if (mUseBindingAttributes || !(getOSProcess() instanceof ContainerConfigurationImpl))
		{
			// The binding's own value is used when mUseBindingAttributes is set or the process is
			// not a ContainerConfigurationImpl; otherwise the container's value is read and
			// setters write through to it.
			return mPrependToClassPath;
		}
		else
		{
			// Shared mode: the container's value is returned, and mPrependToClassPath is ignored.
			return ((ContainerConfigurationImpl)getOSProcess()).getPrependToClassPath();
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#setPrependToClassPath(java.lang.String)
	 */
	@Override
    public void setPrependToClassPath(String prependToClassPath)
	{
		// Do we share values with container?
		if (mUseBindingAttributes || !(getOSProcess() instanceof ContainerConfigurationImpl))
		{
			// Indicate we should use our attribute
			maybeMarkForStorage(mPrependToClassPath, prependToClassPath);
			// Stored on the binding only when it keeps its own attributes.
			mPrependToClassPath = prependToClassPath;
		}
		else
		{
			// The container is authoritative for this field
			ContainerConfigurationImpl container = ((ContainerConfigurationImpl)getOSProcess());
			// Shared mode: the value goes to the container, and the binding's field is left
			// unchanged.
			container.setPrependToClassPath(prependToClassPath);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#getAppendToClassPath()
	 */
	@Override
    public String getAppendToClassPath()
	{
		// Do we share values with container?
		if (mUseBindingAttributes || !(getOSProcess() instanceof ContainerConfigurationImpl))
		{
			// Same sharing rule as the prepend classpath.
			return mAppendToClassPath;
		}
		else
		{
			// Shared mode: the container's append classpath is returned.
			return ((ContainerConfigurationImpl)getOSProcess()).getAppendToClassPath();
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#setAppendToClassPath(java.lang.String)
	 */
	@Override
    public void setAppendToClassPath(String appendToClassPath)
	{
		// Do we share values with container?
		if (mUseBindingAttributes || !(getOSProcess() instanceof ContainerConfigurationImpl))
		{
			// Indicate we should use our attribute
			maybeMarkForStorage(mAppendToClassPath, appendToClassPath);
			// Stored on the binding only when it keeps its own attributes.
			mAppendToClassPath = appendToClassPath;
		}
		else
		{
			// The container is authoritative for this field
			ContainerConfigurationImpl container = ((ContainerConfigurationImpl)getOSProcess());
			// Shared mode: written to the container, and the binding's field is left unchanged.
			container.setAppendToClassPath(appendToClassPath);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#getFileSink()
	 */
	@Override
    public MFileSinkConfig getFileSink()
	{
		// Returns the file sink child named as the tracing sink, else the first file sink. Null is
		// returned when there is none.
		if (mUseBindingAttributes || !(getOSProcess() instanceof ContainerConfigurationImpl))
		{
			// Picks among this binding's own sink children with the container's helper, so binding
			// and container choose a file sink the same way.
			return ContainerConfigurationImpl.getFileSink(getChildren(MSinkConfig.class));
		}
		else
		{
			// Shared mode: the container's file sink.
			return ((ContainerConfigurationImpl)getOSProcess()).getFileSink();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#isTraceFileEnabled()
	 */
	@Override
    public boolean isTraceFileEnabled()
	{
		if (mUseBindingAttributes || !(getOSProcess() instanceof ContainerConfigurationImpl))
		{
			// Stored negated, and the default true means tracing is off. For example, after
			// setTraceFileEnabled(true) the field is false and this returns true.
			return !mTracingDisabled;
		}
		else
		{
			// Shared mode: the container's tracing setting.
			return ((ContainerConfigurationImpl)getOSProcess()).isTraceFileEnabled();
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#setTraceFileEnabled(boolean)
	 */
	@Override
    public void setTraceFileEnabled(boolean enable)
	{
		// Do we share values with container?
		if (mUseBindingAttributes || !(getOSProcess() instanceof ContainerConfigurationImpl))
		{
			// The field equals enable only when the value is about to flip, so storage is marked
			// only on a real change.
			if (mTracingDisabled == enable)
			{
				markForStorage();
			}
			mTracingDisabled = !enable;
		}
		else
		{
			// The container is authoritative for this field
			ContainerConfigurationImpl container = ((ContainerConfigurationImpl)getOSProcess());
			// Shared mode: written to the container only.
			container.setTraceFileEnabled(enable);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#getSupportsThreadCount()
	 */
	@Override
	public boolean getSupportsThreadCount()
	{
    	// A thread count is supported when a bwengine component is bound, when no
    	// RequiredComponents descriptor exists, or when FormRunner is a required component.
        for (Iterator i = getComponentSoftwares().iterator(); i.hasNext();)
        {
            // A bound component named exactly "bwengine" is enough to support a thread count.
            ComponentSoftware cs = (ComponentSoftware)i.next();
            if (cs.getName().equals("bwengine"))
                return true;
        }
        
        try
        {
            // With no configured archive this lookup throws, and the catch below turns that into
            // false.
            RequiredComponents rcomp = (RequiredComponents)getServiceConfiguration().getConfiguredServiceArchive().getDeploymentDescriptorByName(RequiredComponents.DEPLOYMENT_DESCRIPTOR_TYPE, "RequiredComponents");
            if (rcomp != null)
            {
                List references = rcomp.getComponentSoftwareReferences();
                Iterator iterator = references.iterator();
                while (iterator.hasNext())
                {
                    ComponentSoftwareReference reference = (ComponentSoftwareReference)iterator.next();

                	if (reference.getComponentSoftwareName() != null &&
                		reference.getComponentSoftwareName().equals("FormRunner"))
                	{
                		// A required component named "FormRunner" also counts as supported.
                		return true;
                	}
                }
            }
            else
            {
                // No RequiredComponents descriptor counts as supported.
                return true;
            }
        }
        catch (Exception e)
        {
            // Errors are logged at debug level and treated as unsupported.
            getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
        }
        
        return false;
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#getThreadCount()
	 */
	@Override
    public int getThreadCount()
	{
		// Do we share values with container?
		if (mUseBindingAttributes || !(getOSProcess() instanceof ContainerConfigurationImpl))
		{
			// Own value, used when not sharing; the default is 8.
			return mThreadCount;
		}
		else
		{
			// Shared mode: the container's thread count.
			return ((ContainerConfigurationImpl)getOSProcess()).getThreadCount();
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#setThreadCount(int)
	 */
	@Override
    public void setThreadCount(int threadCount)
	{
		// When values are shared, the container gets the value too
		if (!mUseBindingAttributes && getOSProcess() instanceof ContainerConfigurationImpl)
		{
			// Unlike the classpath setters, in shared mode the value is written to the container
			// and also kept on the binding.
			ContainerConfigurationImpl container = ((ContainerConfigurationImpl)getOSProcess());
			container.setThreadCount(threadCount);
		}
		if (mThreadCount != threadCount)
		{
			// Storage is marked only when the binding's own value changes.
			markForStorage();
		}
		mThreadCount = threadCount;
	}
	
	@Override
	public void markForStorage()
	{
		// Also mark the owning service configuration for storage
		MutableServiceConfiguration scfg = (MutableServiceConfiguration)getServiceConfiguration();
		// The parent is marked as well, so binding changes are saved together with their service
		// configuration.
		if (scfg != null) scfg.markForStorage();
		
        // The superclass then marks this binding itself.
        super.markForStorage();
	}

	@Override
	protected String[] skipFieldsForDiff()
	{
		// Extends the superclass list by two. For example, 3 inherited names give a 5-slot array,
		// with the two new names in slots 3 and 4.
		String[] super_skips =super.skipFieldsForDiff();
		String[] skips = new String[super_skips.length + 2];
		System.arraycopy(super_skips, 0, skips,0,super_skips.length);
		skips[skips.length - 1] = "mLastDeployedName";
        skips[skips.length - 2] = "mLastDeploymentStatus";
		return skips;
	}

	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.ServiceContainerBinding#getHawkMicroAgentName()
	 */
	@Override
	public String getHawkMicroAgentName()
	{
		// Builds "COM.TIBCO.ADAPTER.<service software>.<domain>.<deployment>.<binding>"; a service
		// software must be bound.
		StringBuffer microAgentName = new StringBuffer();
		microAgentName.append("COM.TIBCO.ADAPTER");
		microAgentName.append(".");
		microAgentName.append(getServiceSoftware().getName());
		microAgentName.append(".");
		microAgentName.append(AdministrationDomain.instance().getName());
		microAgentName.append(".");		
		microAgentName.append(getServiceConfiguration().getDeploymentConfiguration().getApplicationConfiguration().getDeploymentName());
		microAgentName.append(".");
		microAgentName.append(getName());
		return microAgentName.toString();
	}

    @Override
    public void setForceRedeployment(boolean isForced) 
    {
        // Transient, so the flag is not stored with the entity.
        forceRedeployment = isForced;
    }
    
    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.ServiceContainerBinding#isForceRedeploymentEnabled()
     */
    @Override
	public boolean isForceRedeploymentEnabled()
    {
    	// Reads the flag set by setForceRedeployment.
    	return forceRedeployment;
    }
    
    private boolean isBwEngineOrFormRunner() {   	
    	// Matched by prefix, so any name starting with "bwengine" or "FormRunner" counts; no
    	// service software gives false.
    	ServiceSoftware serviceSoftware = getServiceSoftware();
    	if (serviceSoftware == null) return false;
    	boolean status = false;
    	if (serviceSoftware.getName().startsWith("bwengine")) {
    		status = true;
    	} else if (serviceSoftware.getName().startsWith("FormRunner")) {
    		status = true;
    	}
    	return status;
    }
    
    private boolean isAdapterContainer() {    	
    	// False when there is no process or no container software.
    	OSProcess theProcess = getOSProcess();
    	if (theProcess == null) return false;
    	
    	ContainerSoftware theContainer = theProcess.getContainerSoftware();
    	if (theContainer == null) return false;
    	// The container is an adapter when its keywords contain "Adapter"
    	return theContainer.getKeywords() != null && theContainer.getKeywords().contains("Adapter");
    }    
    
    /**
     * Return whether the deployment of this binding supports Local DAT files (also known as the project archive).
     * Bindings that cannot be deployed and BWEngine or FormRunner bindings do not support this.
     */
    @Override
    public boolean deploymentSupportsLocalDATFile() {    	
        ServiceConfiguration sc = getServiceConfiguration(); 
        // Only a service configuration that exists and could not be deployed blocks this; a
        // missing parent does not.
        if (sc != null && !sc.couldBeDeployable()) return false;
        
        // BW engine and FormRunner bindings are excluded.
        if (isBwEngineOrFormRunner()) return false;
        
        // Every other binding supports local DAT files.
        return true;
    }
    
    /**
     * Return whether the deployment of this binding supports Local VFiles.
     * Bindings that cannot be deployed and bindings in adapter containers do not support this.
     */
    @Override
    public boolean deploymentSupportsLocalVFiles() {
        // Same deployability check as for local DAT files.
        ServiceConfiguration sc = getServiceConfiguration();
        if (sc != null && !sc.couldBeDeployable()) return false;
        
        // Bindings in adapter containers are excluded; any other binding returns true.
        if (isAdapterContainer()) return false;
        
        return true;
    }    
}
