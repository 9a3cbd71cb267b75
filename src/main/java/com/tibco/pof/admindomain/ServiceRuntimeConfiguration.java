package com.tibco.pof.admindomain;

import com.tibco.pof.entity.Entity;

import java.util.List;

/**
 * Service runtime configuration.
 * See the class documentation for details.
 */
public interface ServiceRuntimeConfiguration extends Entity 
{
	
	/**
	 * The deployment that contains this object.
     * @return a deployment object that contains this object.
     */
	public Deployment getDeployment();
	
	/**
	 * The service container binding runtime configuration objects in this service.
     * @return the service container binding runtime configuration objects in this service.
     */
	public List getServiceContainerBindingRuntimeConfigurations( );
	
	/**
	 * Retrieves the runtime configuration of the given service container binding.
     * @return a runtime configuration object for this service container binding
	 */
	public ServiceContainerBindingRuntimeConfiguration getServiceContainerBindingRuntimeConfiguration( ServiceContainerBinding serviceContainerBinding );
	
	/**
	 * Returns the service container binding runtime configuration by name or <code>null</code> if there's
	 * none. 
	 */
	public ServiceContainerBindingRuntimeConfiguration getServiceContainerBindingRuntimeConfigurationByName (String name);
	
	/**
	 * The service configuration associated with this service runtime configuration.
     * @return the service configuration associated with this service runtime configuration.
     */
	public ServiceConfiguration getServiceConfiguration();
}
