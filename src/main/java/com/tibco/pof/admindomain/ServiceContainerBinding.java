package com.tibco.pof.admindomain;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.Extendible;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.log.LoggerProvider;
import com.tibco.pof.log.MFileSinkConfig;

import java.util.List;
import java.util.Locale;

/**
 * <blockquote>
 * Represents a service container binding.  
 * </blockquote>
 */
public interface ServiceContainerBinding extends Entity, Extendible, FaultTolerance, DeployedStatus, DeploymentStatus,
HawkRunnable
{
	
	/**
	 * Returns the OS Process for this binding.
	 * @return the OS Process for this binding.
	 */
	public OSProcess getOSProcess();

	/**
	 * Returns the product definition.
	 * @return the product definition.
	 */
	public Product getProduct();

	/**
	 * Returns the service configuration that defines this binding.
	 * @return the service configuration that defines this binding.
	 */
	public ServiceConfiguration getServiceConfiguration();

	/**
	 * Returns the type of this binding.
	 * @return the type of this binding.
	 */
	public String getType();

	/**
	 * Returns the configuration for this container binding.
	 * @return the configuration for this container binding.
	 */
	public String getConfiguration();

	/**
	 * Returns the reset failure count for this binding.
	 * @return the reset failure count for this binding.
	 */
	public int getResetCount();

	/**
	 * Returns the reset interval for this binding. 
	 * @return the reset interval for this binding. 
	 */
	public int getResetInterval();

	/**
	 * Returns the rulebase path of this binding.
	 * @return the rulebase path of this binding.
	 */
	public String getRulebase();

	/**
	 * Returns a home directory path to associate with this binding.
	 * @return  a home directory path to associate with this binding.
	 */
	public String getHomePath();

	/**
	 * Returns the name to display for this binding on the specified locale
	 * @return the name to display for this binding on the specified locale
	 */
	public String getDisplayName(Locale locale);

	/**
	 * Returns a weight used for load balancing the bindings.
	 * @return a weight used for load balancing the bindings
	 */
	public int getWeight();

	/**
	 * Returns the service software for this binding.
	 * @return the service software for this binding.
	 */
	public ServiceSoftware getServiceSoftware();

	/**
	 * Returns the beans in this binding.
	 * @return the beans in this binding
	 */
	public List getBeans();

	/**
	 * Returns the instrument collection for this binding.
	 * @return the instrument collection for this binding.
	 */
	public InstrumentCollection getInstrumentCollection();

	/**
	 * Generates fault-tolerance status.
	 * @return a fault-tolerance status implementation.
	 */
	public FaultTolerance startFaultTolerance();

	/**
	 * Stops fault-tolerance status.
	 */
	public void stopFaultTolerance();

	/**
	 * Returns the runtime configuration for this binding.
	 * @return the runtime configuration for this binding.
	 */
	public ServiceContainerBindingRuntimeConfiguration getServiceContainerBindingRuntimeConfiguration();

	/**
	 * Get the application information for this binding.
	 * @return the application information for this binding
	 */
	public String getApplicationInfo();

	/**
	 * Provides the LoggerProvider for the logging configuration associated with this Service Container Binding.
	 * @return the LoggerProvider associated with this service container binding
	 */
	public LoggerProvider getLoggerProvider();
	
	/**
	 * Reports whether this binding is valid; the rules applied are left to the implementing class.
	 */
	public boolean isValid();
	
	/**
	 * Called when this binding is stored under the given container entity. It may throw if the
	 * stored content has invalid syntax or the entity is locked.
	 */
	public void onStore(Entity container) 
	throws EntityInvalidSyntaxException, EntityLockedException;

	/**
	 * Returns the deployed counterpart of this binding.
	 * @return the deployed service container binding.
	 */
	public ServiceContainerBinding getDeployedServiceContainerBinding();
	/**
	 * The name of this service container binding within the associated container binding when it was last deployed.
	 * @return the name
	 */
	public String getLastDeployedName();
	
	/**
	 * Get the name for this binding that can be used in deployed artifacts, such as in the archive name.
	 */
	public String getExtendedName();
	
	/**
	 * Extra arguments for the binding's OS process, returned as one string.
	 */
	public String getProcessArguments();
	/**
	 * Paths added after the classpath, matching
	 * MutableContainerConfiguration.setAppendToClassPath.
	 */
	public String getAppendToClassPath();
	/**
	 * Paths placed in front of the classpath, matching
	 * MutableContainerConfiguration.setPrependToClassPath.
	 */
	public String getPrependToClassPath();
	/**
	 * File sink settings for this binding's logging.
	 */
	public MFileSinkConfig getFileSink();
	/**
	 * Mirrors MutableContainerConfiguration.setTraceFileEnabled.
	 */
	public boolean isTraceFileEnabled();

	/**
	 * Indicates whether this service container binding currently supports a thread count.
	 */
	public boolean getSupportsThreadCount();
	
	/**
	 * Returns the number of threads set on the container.
	 */
	public int getThreadCount();
	
	/**
	 * Returns the extended name of the software of this binding.
	 */
	public String getExtendedSoftwareName();
	
	/**
	 * Returns the deployment status information of this binding.
	 */
	public ServiceContainerBindingDeploymentStatus getServiceContainerBindingDeploymentStatus();
	
	/**
	 * Name of the Hawk microagent for this binding; this interface extends HawkRunnable.
	 */
	public String getHawkMicroAgentName();
	
	/**
	 * Whether deployment should redeploy this binding even when it is already in sync.
	 */
	public boolean isForceRedeploymentEnabled();
	
	/**
	 * Whether deployment of this binding can use a DAT file held locally.
	 */
	public boolean deploymentSupportsLocalDATFile();
	
	/**
	 * Whether deployment of this binding can use V files held locally.
	 */
	public boolean deploymentSupportsLocalVFiles();
	
	
}
