package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.entity.build.MutableEntity;

/**
 * A mutable deployment. 
 * See the class documentation for details.
 */
public interface MutableDeployment extends Deployment, MutableEntity 
{

	/**
	 * Add the runtime configuration associated with this container.
	 * @param containerClass the class of the runtime configuration. This must extend com.tibco.pof.admindomain.ContainerRuntimeConfiguration.
	 * @param containerConfiguration the configuration being run.
	 * @return a mutable container runtime configuration.
	 */
    public MutableContainerRuntimeConfiguration addContainerRuntimeConfiguration( Class containerClass,	ContainerConfiguration containerConfiguration);
	/**
	 * Create a ContainerRuntimeConfiguration of the correct type 
	 * if the container in the deployment supports it.
	 */
	public MutableContainerRuntimeConfiguration addContainerRuntimeConfiguration(ContainerConfiguration containerConfiguration);

	/**
     * Retrieves the container runtime configuration that runs the given container configuration.
     * @param containerConfiguration the container configuration for which the runtime configuration is being retrieved.
     * @return a container runtime configuration object for the given container configuration.
	 */
	public MutableContainerRuntimeConfiguration getMutableContainerRuntimeConfiguration( ContainerConfiguration containerConfiguration);
	/**
	 * Finds a container runtime configuration by name instead of by configuration object.
	 */
	public MutableContainerRuntimeConfiguration getMutableContainerRuntimeConfigurationByName( String name);
		
	/**
    * Add the runtime configuration associated with this service configuration.
	 * @param serviceClass the class of the runtime configuration. This must extend com.tibco.pof.admindomain.ServiceRuntimeConfiguration.
	 * @param serviceConfiguration the configuration being run.
     * @return a mutable service runtime configuration.
	*/
	public MutableServiceRuntimeConfiguration addServiceRuntimeConfiguration( Class serviceClass, ServiceConfiguration serviceConfiguration);
	/**
	 * Create a ServiceRuntimeConfiguration of the correct type 
	 * if the serviceConfiguration in the deployment supports it.
	 */
	public MutableServiceRuntimeConfiguration addServiceRuntimeConfiguration(ServiceConfiguration serviceConfiguration);

	/**
     * Retrieves the service runtime configuration that runs the given service configuration.
     * @param serviceConfiguration the service configuration for which the runtime configuration is being retrieved.
     * @return a service runtime configuration object for the given service configuration.
	 */
	public MutableServiceRuntimeConfiguration getMutableServiceRuntimeConfiguration( ServiceConfiguration serviceConfiguration);
	/**
	 * Finds a service runtime configuration by name instead of by configuration object.
	 */
	public MutableServiceRuntimeConfiguration getMutableServiceRuntimeConfigurationByName( String name);
	
	// App deployment status
    public MutableApplicationDeploymentStatus addApplicationDeploymentStatus( Class deploymentStatusClass, DeploymentConfigurationRevision deploymentConfigurationRevision);
    /**
     * Adds a status for the given revision using the default status class.
     */
    public MutableApplicationDeploymentStatus addApplicationDeploymentStatus( DeploymentConfigurationRevision deploymentConfigurationRevision);
    /**
     * Adds a status with no revision; setDeploymentConfigurationRevision can supply it later.
     */
    public MutableApplicationDeploymentStatus addApplicationDeploymentStatus();
	/**
	 * Removes a status that was added by one of the overloads above.
	 */
	public void removeApplicationDeploymentStatus(ApplicationDeploymentStatus applicationDeploymentStatus);
	
}
