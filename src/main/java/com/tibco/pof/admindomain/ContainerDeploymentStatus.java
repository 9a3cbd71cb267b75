package com.tibco.pof.admindomain;

import java.util.List;

/**
 * Deployment Status for a Container within a container deployment status.
 * This is the aggregate status for all Service Container Bindings for a
 * Container.
 * <p>
 * Deployment status is returned by a container while deployment is taking place.
 * ContainerDeploymentStatus could be asked by the deployment administrator 
 * at the various stages of the deployment.
 * </p>
 * 
 * 
 */
public interface ContainerDeploymentStatus
			extends PlugInStatus
{

	/**
	 * Return the Machine Deployment Status that the container status belongs to.
	 * 
	 * @return parent machine deployment status for the container status
	 */
	public MachineDeploymentStatus getMachineDeploymentStatus();

	/**
	 * Return the container of which this container status is part of.
	 * 
	 * @return container associated with the ContainerDeploymentStatus
	 */
	public OSProcess getOSProcess();

	/**
	 * Retrieve the associated deployment configuration revision. 
	 * 
	 * @return the deployment configuration revision associated with ContainerDeploymentStatus
	 */
	public DeploymentConfigurationRevision getDeploymentConfigurationRevision();

	/**
	 * Retrieve the collection of Service Container Binding Deployment Statuses
	 * for all service container bindings on the machine associated with the
	 * container.
	 * 
	 * @return List of Service Container Binding Deployment Statuses
	 */
	List getServiceContainerBindingDeploymentStatuses();
	
    /**
     * Retrieve the service container binding deployment status for a particular service
     * container binding
     * 
     * @param serviceContainerBinding the service container binding to retrieve the deployment
     * status for
     * @return the service container binding deployment status for the service container binding specified
     */
    public ServiceContainerBindingDeploymentStatus getServiceContainerBindingDeploymentStatus(ServiceContainerBinding serviceContainerBinding);

	/**
	 * Return the deployment status for the container.
	 * 
	 * @return the deployment status for the container. Valid values are:
	 *         STATUS_NOT_CALLED STATUS_SUCCESS STATUS_BINDING_FAILURE
	 *         STATUS_CONTAINER_FAILURE
	 */
	public int getDeploymentStatus();

	/**
	 * Retrieve whether this deployment status matches the deployment
	 * configuration status; i.e., has the right deploy id.
	 * 
	 * @return true if the deployment status matches the deployment configuration
	 *         status, and false otherwise.
	 */
	public boolean isInSync();
}
