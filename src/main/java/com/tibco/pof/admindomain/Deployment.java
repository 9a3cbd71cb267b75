package com.tibco.pof.admindomain;

import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.Entity;

import java.util.List;

/** 
 * Represents a deployment of an Application to a Machine. This object is used to
 * cache various information about the deployment.
 * <p>
 * A Deployment instance represents all of the work associated with successfully
 * deploying and starting an application. All of the information needed during
 * runtime is captured within the Deployment instance, and this instance can be
 * used to locate this information.
 * </p>
 * 
 * 
*/
public interface Deployment extends Entity, Authorizable
{
	/**
	 * Returns the associated deployment configuration revision.
	 * 
	 * @return deployment configuration revision associated with the deployment
	 */
	DeploymentConfigurationRevision getDeploymentConfigurationRevision();

	/** 
	 * Return the container runtime configurations used to generate the
	 * Deployment.
	 * 
	 * @see com.tibco.pof.admindomain.ContainerRuntimeConfiguration
	 * 
	 * @return list of ContainerRuntimeConfiguration objects for this Deployment.
	 */
	public List getContainerRuntimeConfigurations ();

	/** 
	 * Returns the container runtime configuration that is associated with the
	 * Container Configuration passed into the method .
	 * 
	 * @see com.tibco.pof.admindomain.ContainerRuntimeConfiguration
	 * 
	 * @param cc container configuration that is associated with a container
	 * runtime configuration
	 * 
	 * @return container runtime configuration associated with the container
	 * configuration
	 */
	public ContainerRuntimeConfiguration getContainerRuntimeConfiguration (ContainerConfiguration cc);
    
    /**
     * Returns the container runtime configuration with a specific name located in this Deployment
     * 
     * @param name description of the container runtime configuration to locate
     * 
     * @return the container runtime configuration with the specific name, or null if one does not exist
     */
    public ContainerRuntimeConfiguration getContainerRuntimeConfigurationByName(String name);

	/** 
	 * Returns the list of service runtime configuration objects that were generated during this
	 * Deployment.  
	 * 
	 * @see com.tibco.pof.admindomain.ServiceRuntimeConfiguration
	 * 
	 * @return list of service runtime configurations associated with the deployment
	 */
	public List getServiceRuntimeConfigurations ();

	/** 
	 * Returns the Service Runtime Configuration object corresponding to the corresponding 
	 * deployed ServiceConfiguration.      
	 * 
	 * @see com.tibco.pof.admindomain.ServiceRuntimeConfiguration
	 * 
	 * @param sc service configuration
	 * 
	 * @return service runtime configuration associated with the service configuration
	 */
	public ServiceRuntimeConfiguration getServiceRuntimeConfiguration (ServiceConfiguration sc);
    
    /**
     * Returns the service runtime configuration with a specific name located in this Deployment
     * 
     * @param name description of the service runtime configuration to locate
     * 
     * @return the service runtime configuration with the specific name, or null if one does not exist
     */
    public ServiceRuntimeConfiguration getServiceRuntimeConfigurationByName (String name);

	/**
	 * Returns Application Configuration associated with this Deployment
	 * 
	 * @see com.tibco.pof.admindomain.ApplicationConfiguration
	 * 
	 * @return returns the application configuration that this deployment was
	 *         created using
	 */
	public ApplicationConfiguration getApplicationConfiguration();

	/**
	 * Returns Deployment Configuration for the application that this Deployment
	 * was created using
	 * 
	 * @see com.tibco.pof.admindomain.DeploymentConfiguration
	 * 
	 * @return returns the deployment configuration that this deployment was
	 *         created using
	 */
	public DeploymentConfiguration getDeploymentConfiguration();

	/**
	 * Returns Application Deployment statuses that are associated with this
	 * Deployment.
	 * 
	 * @see com.tibco.pof.admindomain.ApplicationDeploymentStatus
	 * 
	 * @return list of application deployment statuses
	 */
	public List getApplicationDeploymentStatuses();

	/**
	 * Returns the active deployment status
	 * 
	 * @see com.tibco.pof.admindomain.ApplicationDeploymentStatus
	 * 
	 * @return the ApplicationDeploymentStatus that represents the active status
	 *         of the Deployment.
	 */
	public ApplicationDeploymentStatus getActiveApplicationDeploymentStatus();
	
	/**
	 * Returns this previous Deployment Configuration Revision that
	 * was used to deploy the application/configuration. If one does not exist
	 * null is returned.
	 * 
	 * @return the previous deployment configuration revision.
	 */
	public DeploymentConfigurationRevision getPreviousDeploymentConfigurationRevision();
	
	/**
	 * Returns the service container binding runtime configuration for a specific
	 * service container binding.
	 * 
	 * @param scb service container binding to use when looking up the binding
	 * configuration to retrieve
	 * 
	 * @return runtime configuration associated with the service container binding
	 */
	public ServiceContainerBindingRuntimeConfiguration getServiceContainerBindingRuntimeConfiguration(ServiceContainerBinding scb);
    
	/**
	 * Returns the service container binding runtime configurations that are associated with this
	 * Deployment.
	 * 
	 * @return list of service container binding runtime configurations
	 */
	public List getServiceContainerBindingRuntimeConfigurations();
    
    /**
     * Returns the OS Process Runtime configurations that are associated with this Deployment.
     * 
     * @return List of OS Process Runtime Configurations
     */
    public List getOSProcessRuntimeConfigurations();    
}
