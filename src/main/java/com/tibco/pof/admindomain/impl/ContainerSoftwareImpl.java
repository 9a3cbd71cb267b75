/*
 * Models a container software entity in an admin domain. It holds the runtime class name, the
 * process name and path, the deployment plug-in class name and several capability flags, and most
 * setters call markForStorage. onStore checks that a runtime class name and a process name are
 * present. onRemove refuses removal while TSM-deployed bindings point at processes without
 * container software, and otherwise marks orphaned bindings for deletion. Plug-ins are loaded by
 * class name through the entity's class loader and created by reflection. Several queries walk
 * every application configuration in the domain and collect the container configurations whose
 * container software equals this entity.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.ActionsPlugIn;
import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ComponentSoftware;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.ContainerDeploymentPlugIn;
import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DomainOSProcess;
import com.tibco.pof.admindomain.DomainOSProcessRuntimeConfiguration;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.OSProcessRuntimeConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.ServiceSoftware;
import com.tibco.pof.admindomain.TransportSoftware;
import com.tibco.pof.admindomain.build.MutableApplicationConfiguration;
import com.tibco.pof.admindomain.build.MutableContainerSoftware;
import com.tibco.pof.admindomain.build.MutableDomainOSProcess;
import com.tibco.pof.admindomain.build.MutableDomainOSProcessRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceContainerBinding;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.instrument.InstrumentCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of ContainerSoftware.
 */
public class ContainerSoftwareImpl extends DeployableSoftwareImpl implements MutableContainerSoftware
{

    public ContainerSoftwareImpl()
    {
        super();
    }

    /**
     * This method is the default implementation for the {@link #onStore(Entity)} method.
     * Subclasses should call this method if they override that method.
     * @param transaction  the entity being stored
     * @throws EntityInvalidSyntaxException  if no process is configured
     * @throws EntityLockedException  if the entity is locked
     */
    public void onStoreBasic(Entity transaction)
        throws EntityInvalidSyntaxException, EntityLockedException
    {
        // The base class validates first, so its errors are reported before the container-specific
        // checks run.
        super.onStore(transaction);

        // The field starts with a non-empty class name, so this fails only if that value was
        // replaced with null or an empty string. It throws an unchecked IllegalArgumentException
        // rather than EntityInvalidSyntaxException.
        if (mContainerRuntimeClassName == null || mContainerRuntimeClassName.length() == 0)
            throw new IllegalArgumentException("You must specify a ContainerRuntime associated with " + toStringInstance());

        // The process name defaults to "", so storing fails with POF-12041 until setProcess has
        // been given a non-empty name. The message argument is the product's display name.
        if (getProcess() == null || getProcess().length() == 0)
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),
                "POF-12041",
                new String[]{getFeature().getProduct().getDisplayName()});
    }
    /**
     * {@inheritDoc}  This method is implemented in {@link DeployableSoftwareImpl}
     */
    public void onStore(Entity transaction)
        throws EntityInvalidSyntaxException, EntityLockedException
    {
        // Delegating keeps the validation in onStoreBasic, so a subclass that overrides onStore
        // can still run it.
        onStoreBasic(transaction);
    }

    /**
     * {@inheritDoc}
     */
    public InstrumentCollection getInstrumentCollection()
    {
        return super.getInstrumentCollection();
    }


    /**
     * {@inheritDoc}
     */
    public String getDeploymentPlugInClassName() {
        return mDeploymentRuntime;
    }

    /**
     * {@inheritDoc}
     */
    public void setDeploymentPlugInClassName( String deploymentRuntime )
    {
        // Flags the entity as changed before the new value is assigned.
        markForStorage();
        mDeploymentRuntime = deploymentRuntime;
    }

    /**
     * {@inheritDoc}
     */
    public ContainerDeploymentPlugIn getDeploymentPlugIn()
        throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Only null is screened here. A null name means no deployment plug-in is configured, and
        // the caller gets null instead of an exception.
        if ( mDeploymentRuntime==null )
            return null;

        // The class is resolved through this entity's class loader. newInstance needs an
        // accessible no-argument constructor, and each call returns a new plug-in instance. A
        // class that does not implement ContainerDeploymentPlugIn fails the cast with an unchecked
        // ClassCastException.
        ClassLoader loader = getClassLoader();
        Class theClass = loader.loadClass( mDeploymentRuntime );
        ContainerDeploymentPlugIn rt = (ContainerDeploymentPlugIn)theClass.newInstance();
        return rt;
    }


    /**
     * {@inheritDoc}
     */
    public void setContainerRuntime( Class containerRuntimeClass )
    {
        markForStorage();
        // Only the class name is kept, and a null argument throws NullPointerException here.
        mContainerRuntimeClassName = containerRuntimeClass.getName();
    }

    /**
     * {@inheritDoc}
     */
    public String getContainerRuntimeClassName() {
        return mContainerRuntimeClassName;
    }

    /**
     * {@inheritDoc}
     */
    public List getServiceSoftware()
    {
        // Builds a new list on each call, so changing it does not change the entity's references.
        // Use addServiceSoftware and removeServiceSoftware for that.
        List<ServiceSoftware> output = new ArrayList<ServiceSoftware>();
        for( ComponentSoftware next : (List<ComponentSoftware>)getReferences( ComponentSoftware.class ))
        {
            // Filters the ComponentSoftware references by type. For example, with references
            // [service A, transport B], this returns [A] and getTransportSoftware returns [B].
            if( next instanceof ServiceSoftware )
            {
                output.add( (ServiceSoftware) next );
            }
        }
        return output;
    }

    /**
     * {@inheritDoc}
     */
    public void addServiceSoftware(ServiceSoftware service)
    {
        addReference( service );
    }

    /**
     * {@inheritDoc}
     */
    public void removeServiceSoftware(ServiceSoftware service)
    {
        removeReference( service );
    }

    /**
     * {@inheritDoc}
     */
    public List getTransportSoftware()
    {
        List<TransportSoftware> output = new ArrayList<TransportSoftware>();
        // Same filter as getServiceSoftware, keeping only TransportSoftware references.
        for( ComponentSoftware next : (List<ComponentSoftware>)getReferences( ComponentSoftware.class ))
        {
            if( next instanceof TransportSoftware )
            {
                output.add( (TransportSoftware) next );
            }
        }
        return output;
    }

    /**
     * {@inheritDoc}
     */
    public void addTransportSoftware(TransportSoftware transport)
    {
        addReference( transport );
    }

    /**
     * {@inheritDoc}
     */
    public void removeTransportSoftware( TransportSoftware transport )
    {
        removeReference( transport );
    }

    /**
     * {@inheritDoc}
     */
    public List getContainerConfigurationsFromDeploymentConfigurations()
    {
        List<ContainerConfiguration> output = new ArrayList<ContainerConfiguration>();
        // Scans every application configuration in the domain, not only the ones linked to this
        // entity.
        for ( ApplicationConfiguration appConfig : (List<ApplicationConfiguration>)((AdminDomain)getDomain()).getAllApplicationConfigurations() )
        {
            DeploymentConfiguration depConfig = appConfig.getActiveDeploymentConfiguration();
            if (null == depConfig)
            {
                // This application has no deployment yet.
                continue;
            }

            for ( Iterator it = depConfig.getContainerConfigurations().iterator(); it.hasNext(); )
            {
                ContainerConfiguration container = (ContainerConfiguration)it.next();
                ContainerSoftware containerSW = container.getContainerSoftware();
                // Equality is tested on this entity, so a container configuration with no
                // container software is compared without being dereferenced.
                if ( equals( containerSW ) )
                {
                    output.add( container );
                }
            }
        }
        return output;
    }


    /**
     * {@inheritDoc}
     */
    public void onRemove( Entity transaction )
        throws EntityInvalidSyntaxException, EntityLockedException
    {
        // walk through the deployed containers and verify that none of them would be orphaned;
        // if they would be, they must have a separate containerSoftware configured.
        super.onRemove( transaction );

        // Uses the mutable domain because the second pass below marks bindings for deletion.
        AdminDomain domain = (AdminDomain)getMutableDomain();

        // Despite the variable name, this collects the application configuration objects
        // themselves, and their toString output goes into the error message. An application
        // configuration is added once for each dangling binding, so it can appear more than once.
        ArrayList danglingAppConfigNames = new ArrayList();
        for( MutableApplicationConfiguration currentAppConfig : (List<MutableApplicationConfiguration>)domain.getAllApplicationConfigurations() )
        {
            //we want to check any app configs that are Deployed with TSM
            if ( ( currentAppConfig.isDeployedWithTSM() ) &&
                 ( currentAppConfig.getActiveDeployment() != null ) )
            {
                List serviceContainerBindingRuntimeConfigurations = currentAppConfig.getActiveDeployment().getServiceContainerBindingRuntimeConfigurations();
                //check each service container binding to see if belongs to any LiveDomainOSProcess(OSProcess) with container supported
                for( Iterator iter = serviceContainerBindingRuntimeConfigurations.iterator(); iter.hasNext(); )
                {
                    ServiceContainerBindingRuntimeConfiguration bindingRuntimeConfiguration =
                            (ServiceContainerBindingRuntimeConfiguration) iter.next();
                    // Runtime configurations whose binding is null are passed over without being
                    // counted.
                    ServiceContainerBinding serviceContainerBinding = bindingRuntimeConfiguration.getServiceContainerBinding();
                    if ( serviceContainerBinding != null )
                    {
                        OSProcess process = serviceContainerBinding.getOSProcess();
                        //skip bindings that aren't tied to any OSProcess
                        if ( process == null )
                        {
                            // A binding without a process is not treated as dangling here, but the
                            // second pass below deletes it.
                            continue;
                        }

                        //if the OSProcess is a DefaultOSProcess which is tied to a container software then that container still exists
                        ContainerSoftware containerSoftware = process.getContainerSoftware();
                        if ( containerSoftware == null )
                        {
                            // A binding whose process has no container software makes its
                            // application configuration dangling.
                            danglingAppConfigNames.add( currentAppConfig );
                        }
                    }
                }
            }
        }
        // The check throws before any binding is marked for deletion, so a rejected removal
        // deletes no bindings.
        if ( danglingAppConfigNames.size() > 0 )
        {
            throw new EntityInvalidSyntaxException(
                    getDomain().getDefaultAuthenticationContext().getLocale(),
                    "POF-12094",
                   new String[] { getName(), danglingAppConfigNames.toString() });
        }

        // The second pass covers every application configuration with an active deployment
        // configuration, whether or not it was deployed with TSM.
        for ( Iterator appConfIt = domain.getAllApplicationConfigurations().iterator(); appConfIt.hasNext(); )
        {
            MutableApplicationConfiguration appConfig  = (MutableApplicationConfiguration)appConfIt.next();
            DeploymentConfiguration depConfig = appConfig.getActiveDeploymentConfiguration();
            if ( null == depConfig )
            {
                // This application isn't deployed yet.
                continue;
            }
            for ( Iterator it = depConfig.getServiceContainerBindings().iterator(); it.hasNext(); )
            {
                MutableServiceContainerBinding serviceContainerBinding = (MutableServiceContainerBinding) it.next();
                OSProcess process = serviceContainerBinding.getOSProcess();
                //if the OSProcess is a DefaultOSProcess which is tied to a container software then that container still exists
                if ( ( null != process ) && ( null != process.getContainerSoftware() ) )
                {
                    continue;
                }

                //otherwise the binding would be orphaned, so remove it
                serviceContainerBinding.markForDeletion();
            }
        }


    }

    /**
     * {@inheritDoc}
     */
    public String getProcess()
    {
        return mProcess;
    }

    /**
     * {@inheritDoc}
     */
    public void setProcess(String newProcess)
    {
        markForStorage();
        mProcess = newProcess;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isIsJava()
    {
        return mIsJava;
    }


    /**
     * See {@link #getActionsPlugIn(OSProcess, String)} for details.
     * This method is for internal use only.
     */
    private ClassLoader getClassLoader(OSProcess process)
    {
        // The process argument is ignored. Both plug-in overloads below resolve classes with this
        // entity's own class loader.
        return this.getClassLoader();
    }

    /**
     * {@inheritDoc}
     */
    public ActionsPlugIn getActionsPlugIn(OSProcess process, String actionPlugIn)
         throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // A null or empty name yields a new DefaultActionsPlugIn instead of loading a class,
        // unlike the deployment overload, which returns null.
        if (actionPlugIn == null || actionPlugIn.length() == 0)
            return new ContainerSoftwareImpl.DefaultActionsPlugIn() ;

        ClassLoader loader = getClassLoader(process);
        Class theClass = loader.loadClass( actionPlugIn );
        // A new instance is created on every call. The class needs an accessible no-argument
        // constructor and must implement ActionsPlugIn, or the cast fails.
        ActionsPlugIn rt = (ActionsPlugIn)theClass.newInstance();

        return rt;
    }


    /**
     * {@inheritDoc}
     */
    public ContainerDeploymentPlugIn getDeploymentPlugIn(OSProcess process, String deploymentPlugIn)
         throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Both null and empty names return null here, whereas the no-argument getDeploymentPlugIn
        // screens only null.
        if (deploymentPlugIn == null || deploymentPlugIn.length() == 0)
            return null;

        ClassLoader loader = getClassLoader(process);
        Class theClass = loader.loadClass( deploymentPlugIn );
        ContainerDeploymentPlugIn rt = (ContainerDeploymentPlugIn)theClass.newInstance();

        return rt;
    }

    public boolean getSupportsMultipleBindings()
    {
        return mSupportsMultipleBindings;
    }

    /**
     * {@inheritDoc}
     */
    public void setIsJava(boolean isJava)
    {
        markForStorage();
        mIsJava = isJava;
    }

    /**
     * {@inheritDoc}
     */
    public String getFullPathToProcess()
    {
        // Builds the path as home path, then path to process, then process, adding "/" only when
        // the text so far does not already end in "/" or "\". For example, home "/opt/p" with path
        // "bin" and process "run" gives "/opt/p/bin/run".
        String path = getFeature().getProduct().getHomePath();
        // With no home path the result starts from "", which does not end in a separator. A null
        // home with path "bin" therefore gives "/bin".
        if ( path == null )
            path = "";
        if ( ( getPathToProcess() != null ) && ( getPathToProcess().length() > 0 ) )
        {
            if ( !path.endsWith( "/" ) && !path.endsWith( "\\" ))
                path = path + '/';
            path += getPathToProcess();
        }
        // With an empty process name the result stops at the directory, for example "/opt/p/bin".
        if (( getProcess() != null ) && ( getProcess().length() != 0 ))
        {
            if ( !path.endsWith( "/" ) && !path.endsWith( "\\" ))
                path = path + '/';
            path += getProcess();
        }
        return path;
    }

    /**
     * {@inheritDoc}
     */
    public String getPathToProcess()
    {
        return mPathToProcess;
    }

    /*
     * {@inheritDoc}
     */
    public void setPathToProcess(String pathToProcess)
    {
        // This setter assigns the value without calling markForStorage, as do the other setters
        // below it that lack that call.
        mPathToProcess = pathToProcess;
    }

    /**
     * {@inheritDoc}
     */
    public void setSupportsMultipleBindings(boolean supportsMultipleBindings)
    {
        mSupportsMultipleBindings = supportsMultipleBindings;
    }

    protected Class getPlugInInterface()
    {
        // Names ContainerDeploymentPlugIn as the plug-in type for this software.
        return ContainerDeploymentPlugIn.class;
    }

    /**
     * {@inheritDoc}
     */
    public void setSupportsEmptyContainer(boolean supportsEmptyContainer)
    {
        mSupportsEmptyContainer = supportsEmptyContainer;
    }

    /**
     * {@inheritDoc}
     */
    public boolean getSupportsEmptyContainer()
    {
        return mSupportsEmptyContainer;
    }

    /**
     * {@inheritDoc}
     */
    public List getContainerConfigurations()
    {
        List output = new ArrayList();
        // Grab all application configurations
        Iterator appConfigIter = ((AdminDomain) getDomain()).getAllApplicationConfigurations().iterator();
        ApplicationConfiguration appConfig = null;
        DeploymentConfiguration depConfig = null;
        List containerConfigs = null;
        ContainerConfiguration containerConfig = null;
        // Iterate through each application configuration to get a DeploymentConfiguration.
        while ( appConfigIter.hasNext() )
        {
            appConfig = (ApplicationConfiguration) appConfigIter.next();
            depConfig = appConfig.getActiveDeploymentConfiguration();

            // This application has no deployment yet.
            if ( depConfig == null )
                continue;

            containerConfigs = depConfig.getContainerConfigurations();

            for ( int i=0; i < containerConfigs.size(); i++ )
            {
                containerConfig = (ContainerConfiguration) containerConfigs.get(i);
                if ( this.equals( containerConfig.getContainerSoftware() ) )
                {
                    output.add( containerConfig );
                }
            } // containerconfiglist loop
        } // appconfiglistiterator loop
        return output;
    } // getContainerConfigurations()

    /**
     * {@inheritDoc}
     */
    public List getDeployedContainerConfigurations()
    {
        List output = new ArrayList();
        // Grab all application configurations
        Iterator appConfigIter = ((AdminDomain) getDomain()).getAllApplicationConfigurations().iterator();
        ApplicationConfiguration appConfig = null;
        DeploymentConfiguration depConfig = null;
        List containerConfigs = null;
        ContainerConfiguration containerConfig = null;
        // Iterate through each application configuration to get a DeploymentConfiguration.
        while ( appConfigIter.hasNext() )
        {
            appConfig = (ApplicationConfiguration) appConfigIter.next();
            depConfig = appConfig.getActiveDeploymentConfiguration();

            // No active deployment configuration, account for this being null.
            if ( depConfig == null )
                continue;

            // Goes one step past the active deployment configuration to the configuration that was
            // actually deployed, and skips applications that were never deployed.
            depConfig = depConfig.getDeployedDeploymentConfiguration();

            // If never been deployed, account for this being null.
            if ( depConfig == null )
                continue;

            containerConfigs = depConfig.getContainerConfigurations();

            for ( int i=0; i < containerConfigs.size(); i++ )
            {
                containerConfig = (ContainerConfiguration) containerConfigs.get(i);
                // The comparison is called on the configuration's container software, so that
                // value must be non-null for each container configuration reached here.
                if ( containerConfig.getContainerSoftware().equals( this ) )
                {
                    output.add( containerConfig );
                }
            } // containerconfiglist loop
        } // appconfiglistiterator loop
        return output;
    } // getDeployedContainerConfigurations()

    /**
     * {@inheritDoc}
     */
    public void setAppServerDirectory(String appServerName)
    {
        mAppServerDirectory = appServerName;
    }

    /**
     * {@inheritDoc}
     */
    public String getAppServerDirectory()
    {
        return mAppServerDirectory;
    }

    public void setIsDomainOSProcessSupported( boolean supported )
    {
        mIsDomainOSProcessSupported = supported;
    }

    public MutableDomainOSProcess addDomainOSProcess( String ID )
    {
        // Creates a DomainOSProcessImpl child under the given ID and returns it in its mutable
        // form.
        MutableDomainOSProcess process = (MutableDomainOSProcess) addChild( DomainOSProcessImpl.class, ID );
        return process;
    }

    public boolean isDomainOSProcessSupported()
    {
        return mIsDomainOSProcessSupported;
    }

    /**
     * {@inheritDoc}.
     */
    public List getDomainOSProcesses()
    {
        // Returns every child of type OSProcess, not only DomainOSProcessImpl children.
        List output = getChildren( OSProcess.class);
        return output;
    }

    /**
     * This method sets whether or not a container supports remote management.<br>
     * If the container doesn't support remote management - that means that someone else will start and
     * stop it for us.
     * @param supported "true" if remote management of the container software is supported.
     */
    public void setIsRemoteMgmtSupported(boolean supported)
    {
        // Remote management defaults to true. Setting it does not call markForStorage.
        RemoteMgmtSupported = supported;
    }

    /**
     * This method returns whether or not a container software supports remote management.
     * see setIsRemoteMgmtSupported(boolean)
     * @return "true" if remote management is supported.
     */
    public boolean isRemoteMgmtSupported()
    {
        return RemoteMgmtSupported;
    }

    public String getExtendedName()
    {
        // Comes from the product's commercial name, not from this entity's own name.
        return getFeature().getProduct().getCommercialName();
    }

    public DomainOSProcessRuntimeConfiguration getDomainOSProcessRuntimeConfiguration( DomainOSProcess domainOSProcess)
    {
        // Looks up the runtime configuration under the same key used when it was added: the
        // process ID, under the OSProcessRuntimeConfiguration type.
        return (DomainOSProcessRuntimeConfiguration) getChildByName( OSProcessRuntimeConfiguration.class, domainOSProcess.getID() );
    }

    public MutableDomainOSProcessRuntimeConfiguration addDomainOSProcessRuntimeConfiguration( DomainOSProcess domainOSProcess )
    {
        // Keyed by the process ID, so getDomainOSProcessRuntimeConfiguration can find it later.
        MutableDomainOSProcessRuntimeConfiguration osProcessRTC = (MutableDomainOSProcessRuntimeConfiguration)addChild( DomainOSProcessRuntimeConfigurationImpl.class, domainOSProcess.getID() );
        // Links the new runtime configuration back to its process.
        osProcessRTC.setOSProcess( domainOSProcess );
        return osProcessRTC;
    }

    /**
     * These defaults mean a new entity passes the runtime-class check in onStoreBasic but fails
     * the process check until setProcess is given a non-empty name.
     */
    protected String mContainerRuntimeClassName = "com.tibco.container.impl.ServiceContainer";
    protected String  mDeploymentRuntime         = null;   // the deployment runtime
    protected String mProcess = "";
    protected boolean mIsJava = false;
    protected String mPathToProcess = "bin";
    protected boolean mSupportsMultipleBindings = false;
    protected boolean mSupportsEmptyContainer = false;
    protected String mAppServerDirectory = null;
    protected boolean mIsDomainOSProcessSupported = false;
    protected boolean RemoteMgmtSupported = true;
    protected boolean SupportsSingleBindingFromSameService = false;

    /**
     * {@inheritDoc}
     */
    public boolean getSupportsSingleBindingFromSameService()
    {
         return SupportsSingleBindingFromSameService;
    }

    /**
     * {@inheritDoc}
     */
    public void setSupportsSingleBindingFromSameService(boolean supports)
    {
        // The entity is marked for storage only when the value actually changes. Setting the same
        // value leaves the entity unmarked.
        if (supports != SupportsSingleBindingFromSameService)
        {
            this.SupportsSingleBindingFromSameService = supports;
            markForStorage();
        }
    }
}
