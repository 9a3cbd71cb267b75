package com.tibco.pof.admindomain;

import java.util.List;

/**
 * An OSProcess that belongs to the domain.
 */
public interface DomainOSProcess extends OSProcess  {
	
	/**
	 * Returns the deployed service container bindings of this process.
	 */
	public List getDeployedServiceContainerBindings();
	
	/**
	 * Returns the service container bindings of this process.
	 */
	public List getServiceContainerBindings();


}
