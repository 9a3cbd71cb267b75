package com.tibco.pof.admindomain;

import com.tibco.pof.instrument.InstrumentCollection;

import java.util.List;

/**
 * ContainerSoftware represents a container that can be deployed and configured
 * and control the lifecycle of any number of bindings.
 * <p>
 * The getXXX methods on ContainerSoftware represent the defaults that will be
 * initially used when a new container configuration is created. The defaults
 * are modifiable values within a new container configuration.
 * </p>
 * <p>
 * getJVMTypes returns the names of the JVMs that can be used within a
 * container. Each JVM will have specific configuration elements associated with
 * it
 * </p>
 * 
 * 
 */
public interface ContainerSoftware
			extends ComponentSoftware
{
	/**
	 * The name of the TIBCO Administrator ContainerSoftware.
	 */
	public final static String ADMINISTRATOR = "TIBCO Administrator";

	/**
	 * The name of the BWEngine ContainerSoftware.
	 */
	public final static String BWENGINE = "bwengine";
	/**
	 * The name of the JMS Server ContainerSoftware
	 */
	public final static String JMS_SERVER = "TIBCO JMS Server";

	/**
	 * Get the name of the container runtime class.
	 * 
	 * @return name of the class representing the container runtime
	 */
	String getContainerRuntimeClassName();

	/**
	 * Return service software available for configuration within the container.
	 * 
	 * @see com.tibco.pof.admindomain.ServiceSoftware
	 * 
	 * @return services which may be configured within the container
	 */
	List getServiceSoftware();

	/**
	 * Return transport software available for configuration within the container.
	 * 
	 * @return transports which may be configured within the container
	 */
	List getTransportSoftware();

	/**
	 * Getting the configuration for the containers from the deployment configuration
	 *
	 * @return container configuration that belong to the deployment configurations.
	 */
	List getContainerConfigurationsFromDeploymentConfigurations();


	/**
	 * Get the collection of default instruments for this container.
	 * 
	 * @see com.tibco.pof.instrument.InstrumentCollection
	 * 
	 * @return collection of default instruments for the container
	 */
	InstrumentCollection getInstrumentCollection();

	/**
	 * Return class name for container deployment pluggin.
	 * 
	 * @return class name as a string
	 */
	String getDeploymentPlugInClassName();
	
	/**
	 * Get the deployment plugin for this container software.
	 * 
	 * @return the deployment plugin
	 * @throws ClassNotFoundException
	 * 			If there is a problem locating the appropriate class
	 * @throws InstantiationException
	 * 			If there is a problem during the instantiation of the bean
	 * @throws IllegalAccessException
	 * 			If there is a problem with the security permissions associated with
	 *                  for the class to be instantiated.
	 */
	ContainerDeploymentPlugIn getDeploymentPlugIn() throws ClassNotFoundException, InstantiationException, IllegalAccessException;

	/**
	 * Get the process start command.  If the process is a full path name then
	 * the path information is left out and the process name is used.
	 * 
	 * @return process to start container software command
	 */
	String getProcess();

	/**
	 * Get the process start command.  
	 * The process is the full path name.
	 * 
	 * @return process to start container software command
	 */
	String getFullPathToProcess();

	/**
	 * Get the process start command path.
	 * 
	 * @return path prefix to start container software command
	 */
	String getPathToProcess();
	
	/**
	 *  Returns whether the container is an java container or not.
	 *  
	 * @return true if the container is a java container, false otherwise
	 */
	public boolean isIsJava();
	
	/**
	 * Return class name for action plug-in. 
	 * 
	 * @return class name as a string
	 */
	String getClientDeployActionsPlugInClassName();

	/**
	 * Return class name for action plug-in. 
	 * 
	 * @return class name as a string
	 */
	String getClientUndeployActionsPlugInClassName();

	/**
	 * Return class name for an action plug-in.
	 * 
	 * @return class name as a string.
	 */
	String getClientDeployPlugInClassName();

	/**
	 * Return class name for an action plug-in.
	 * 
	 * @return class name as a string.
	 */
	String getClientUndeployPlugInClassName();

	/**
	* Return an action plug-in.
	* 
	* @param container 
	*            container to associate action plug-in with
	* @param action 
	*            action to associate with
	* 
	* @return ActionsPlugIn within which to perform action
	*/
	ActionsPlugIn getActionsPlugIn(OSProcess container, String action)
				throws ClassNotFoundException,InstantiationException, IllegalAccessException;

	
	/**
	 * Return an deploy plug-in.
	 * 
	 * @param container 
	 *            container to associate action plug-in with
	 * @param action 
	 *            action to associate with
	 * 
	 * @return deployment plug-in within which to perform action
	 */
	ContainerDeploymentPlugIn getDeploymentPlugIn(OSProcess container, String action)
				throws ClassNotFoundException,InstantiationException, IllegalAccessException;
	
	/**
	 * Return true if and only if this container may be configured with more than
	 * one service container binding.
	 * 
	 * @return whether container may configure multiple bindings
	 */
	boolean getSupportsMultipleBindings();
	
    /**
     * Return true if and only if this container would support an empty container configuration. In other words
     * a container configuration without any bindings.
     *
     * @return true if the container supports deploying empty container without bindings
     */
    boolean getSupportsEmptyContainer();

	/**
	 * Get all of the container configurations instantiated from this container
	 * software.
	 * 
	 * @see com.tibco.pof.admindomain.ContainerConfiguration
	 * 
	 * @return list of container configurations.
	 */
	List getContainerConfigurations();

    /**
     * Returns the currently deployed container configurations.
     * 
     * @return List of deployed container configurations
     */
    List getDeployedContainerConfigurations();
	
	/**
	 * Returns the default application server directory
	 * 
	 * @return the application server directory
	 */
    public String getAppServerDirectory();
    
    /**
     * Determine if this is a container that supports domain OSProcesses.
     * 
     * @see com.tibco.pof.admindomain.DomainOSProcess
     * 
     * @return true if the container supports domains, else false.
     */
    public boolean isDomainOSProcessSupported();
    
    /**
     * Get a list of the domain OS Processes that this container may support.
     * 
     * @see com.tibco.pof.admindomain.DomainOSProcess
     * 
     * @return The list of domain types supported by this container software.
     */
    public List getDomainOSProcesses();   
    
    /**
     * Determine if remote management (e.g. Hawk) is supported for this container.
     * 
     * @return true if remote management is supported for this container, else false.
     */
    public boolean isRemoteMgmtSupported();    

    /**
     * Returns the name featuring the product name and the OS platform.
     * @return the extended name.  
     */
    public String getExtendedName();

    /**
     * Returns the domain OS process runtime configuration, if this OS Process
     * supports domains.
     * 
     * @param domainOSProcess 
     *            domain for which to return runtime configuration
     * 
     * @return domainOSProcessRuntimeConfiguration
     */
    public DomainOSProcessRuntimeConfiguration getDomainOSProcessRuntimeConfiguration(DomainOSProcess domainOSProcess);
    
    /**
     * Returns whether there can be only a single binding within a container
     * of the same service software.
     * 
     * @return true if there can be only a single binding from the same service type
     * within a container, false otherwise.
     */
    boolean getSupportsSingleBindingFromSameService();
}
