package com.tibco.pof.admindomain;

import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.Extendible;
import com.tibco.pof.log.LogConfigurableEntity;

/**
 * A service container binding runtime configuration. 
 * See the class documentation for details.
 */
public interface ServiceContainerBindingRuntimeConfiguration extends LogConfigurableEntity, Extendible, Authorizable 
{
	
    /**
     * The service runtime configuration that contains this object.
     * @return the service runtime configuration that contains this object.
     */
	public ServiceRuntimeConfiguration getServiceRuntimeConfiguration();
	
	/**
	 * The container runtime configuration for this binding.
     * @return the container runtime configuration for this binding.
     */
	public ContainerRuntimeConfiguration getContainerRuntimeConfiguration();
	
	/**
	 * The OS Runtime configuration for this binding.
     * @return the OS runtime configuration for this binding.
     */
	public OSProcessRuntimeConfiguration getOSProcessRuntimeConfiguration();
	
	/**
	 * The service container binding associated with this binding 
	 * @return the service container binding associated with this binding 
	 */
	public ServiceContainerBinding getServiceContainerBinding();
}
