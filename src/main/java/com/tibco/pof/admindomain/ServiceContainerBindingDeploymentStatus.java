package com.tibco.pof.admindomain;

/**
 * Holds a link between the desired and the actual deployed status of a
 * service container binding.
 */
public interface ServiceContainerBindingDeploymentStatus extends PlugInStatus 
{
	
	/**
	 * Returns the serviceContainerBinding that is described by this status.
	 */
	public ServiceContainerBinding getServiceContainerBinding(); 

	/**
	 * Returns the container deployment status with which this status is associated.
	 * @return the container deployment status
	 */
	public ContainerDeploymentStatus getContainerDeploymentStatus();

	/** 
	 * Returns true if the binding's desired state is in sync with the current state.
	 * @return whether the binding is in sync.
	 */
	public boolean isInSync();

	/**
	 * Returns the deployment status.
	 */
	public int getDeploymentStatus();

}
