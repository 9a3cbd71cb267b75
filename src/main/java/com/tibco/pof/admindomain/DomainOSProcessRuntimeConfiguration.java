package com.tibco.pof.admindomain;

import java.util.List;

/**
 * A DomainOSProcessRuntime Configuration is the runtime configuration for a DomainOSProcess.
 * 
 */
public interface DomainOSProcessRuntimeConfiguration extends OSProcessRuntimeConfiguration {

	/**
	 * This method retrieves the DomainOSProcess instance, which this
	 * DomainOSProcessRuntimeConfiguration hangs onto.
	 * 
	 */
	public DomainOSProcess getDomainOSProcess();
	
	/**
	 * This method returns the service container binding runtime configurations
	 * for the given application configuration.
	 */
	public List getServiceContainerBindingRuntimeConfigurations(ApplicationConfiguration app);
}
