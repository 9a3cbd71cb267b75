package com.tibco.pof.admindomain;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.Extendible;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.log.LoggerProvider;
import com.tibco.pof.log.MFileSinkConfig;

import java.util.Collection;
import java.util.List;

/**
 * ContainerConfiguration represents an abstract container that contains any
 * collection of services. It exists to provide a configuration wrapper for any
 * containers that can be started or stopped and control any number of
 * ServiceContainerBindings.
 * 
 *  
 * 
 */
public interface ContainerConfiguration extends OSProcess, Entity, Extendible, DeploymentStatus , DeployedStatus{
	/**
	 * Startup type automatic.
	 */
	public static final String STARTUP_TYPE_AUTOMATIC = "automatic";

	/**
	 * Startup type manual.
	 */
	public static final String STARTUP_TYPE_MANUAL = "manual";

	/**
	 * Startup type disabled.
	 */
	public static final String STARTUP_TYPE_DISABLED = "disabled";
	/**
	 * JVM type Classic
	 */
	public static final String JVM_TYPE_CLASSIC = "Classic";

	/**
	 * These are the bindings this container controls; getDeployableServiceContainerBindings
	 * returns those that are to be deployed.
	 */
	public List getServiceContainerBindings();

	public DeploymentConfiguration getDeploymentConfiguration();

	public ServiceContainerBinding getServiceContainerBindingByProduct(
				String uri) throws EntityNotFoundException;
     
	public InstrumentCollection getInstrumentCollection();

	public LoggerProvider getLoggerProvider();

	public ContainerRuntimeConfiguration getContainerRuntimeConfiguration();

	public List getBeans();

	public String getApplicationInfo();

	public String getOwner();

	public String getLogin();

	/**
	 * This returns a char array, not a String.
	 */
	public char[] getPassword();

	public boolean getCreateNTService();

	/**
	 * Expected to be one of STARTUP_TYPE_AUTOMATIC, STARTUP_TYPE_MANUAL or STARTUP_TYPE_DISABLED.
	 */
	public String getStartupType();

	public int getInitialJVMHeapSize();

	public int getMaximumJVMHeapSize();

	public int getJVMThreadStackSize();

	public int getThreadCount();

	public String getAppendToClassPath();

	/**
	 * The chosen JVM type, such as JVM_TYPE_CLASSIC; getJVMTypes lists the names that can be
	 * chosen.
	 */
	public String getJVMType();

	public String[] getJVMTypes();

	public String getPrependToClassPath();

	/**
	 * Failure-reset settings are read together as a count and an interval; their units are defined
	 * by implementations.
	 */
	public int getResetFailureCount();

	public int getResetFailureInterval();

	public boolean getStartOnBoot();

	/**
	 * Windows accounts the container may log on as; getLogonAsWindowsAccount returns the one
	 * chosen.
	 */
	public String[] getWindowsAccounts();
	
	public String getLogonAsWindowsAccount();

	public Collection getServiceConfigurations();

	public MFileSinkConfig getFileSink();

	public boolean isTraceFileEnabled();
	
	public boolean isEnabled();
	 
	/** 
	 * Returns the list of service container bindings that are 
	 * to be deployed.
	 * 
	 * @return list of Service Container Bindings to be deployed
	 */
	public List getDeployableServiceContainerBindings();
    
    /**
     * Returns the Deployed Container Configuration, if there is a corresponding deployed container
     * configuration. Returns null otherwise
     * 
     * @return the deployed container configuration if one exists
     */
    public ContainerConfiguration getDeployedContainerConfiguration();

    /**
     * Get the name of the previously deployed Container.
     * @return The last deployed container name.
     */
	public String getLastDeployedName();
	

}
