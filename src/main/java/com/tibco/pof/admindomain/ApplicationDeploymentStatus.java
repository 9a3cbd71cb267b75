package com.tibco.pof.admindomain;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Describes the status and activity of the application deployment on all
 * objects of an application along with other status.
 * <p>
 * ApplicationDeploymentStatus represents a specific entity that takes place
 * anytime the OSD Console takes action with respect to the application itself.
 * Each action has one ApplicationDeploymentStatus instance associated with it.
 * For example, starting the application, stopping the application, deploying
 * the application, or undeploying the application.
 * </p>
 * <p>
 * The ApplicationDeploymentStatus entity provides status for the entire
 * application, the machines on which the application will run, the containers
 * on which the application will run, and the actual bindings in which the
 * application will run.
 * </p>
 * 
 * 
 */
public interface ApplicationDeploymentStatus extends PlugInStatus {

	/**
	 * Determine if the action that created the deployment status undeployed the
	 * application.
	 * 
	 * @return isUndeploy true if the action that created this application
	 *         deployment status was undeployment
	 */
	public boolean getIsUndeploy();

	/**
	 * Returns the creation time of the ApplicationDeploymentStatus in order to
	 * see when the action that created it was completed.
	 * 
	 * @return the creation time
	 */
	public Date getStatusCreationTime();

	/**
	 * Returns the deployment configuration revision of this ApplicationDeploymentStatus
	 * 
	 * @return deployment config revision
	 */
	public DeploymentConfigurationRevision getDeploymentConfigurationRevision();

	/**
	 * Returns Machine Deployment Status collection for each of the machines
	 * which participated in the deployment (or undeploy sequence)
	 * 
	 * @return List of machine deployment statuss associated with the application
	 *         deployment status
	 */
	public List getMachineDeploymentStatuses();

	/**
	 * Returns the machine deployment status which the machine it corresponds to
	 * 
	 * @param machine
	 *            machine which the deployment status is associated with.
	 * @return the machine deployment status. Returns null if one does not
	 *         exist...
	 */
	public MachineDeploymentStatus getMachineDeploymentStatus(Machine machine);
	
    /**
     * Gets a displayable character sequence indicating whether the server plug in succeeded or failed
     * 
     * @param plugIn the server plug in in question
     * @param locale the locale to display in
     * @return a character sequence indicating whether the server plugIn succeeded or failed
     */
    public String getDisplayableServerPlugInStatus(ServerDeploymentPlugIn plugIn, Locale locale);
	
	/**
	 * Returns the Container Deployment Status for the passed in container configuration
	 * 
	 * @param containerConfiguration the container configuration for which the deployment status is needed
	 * @return the container deployment status for the specified container configuration
	 */
	public ContainerDeploymentStatus getContainerDeploymentStatus(ContainerConfiguration containerConfiguration);

	/**
	 * Returns the deployment statuses for all bindings associated with the service configuration.
	 * 
	 * @param serviceConfiguration the service configuration whose bindings are looked up
	 * @return deployment statuses for all bindings associated with the service configuration
	 */
	public List getServiceContainerBindingDeploymentStatuses(ServiceConfiguration serviceConfiguration);


	/**
	 * Returns the User URI that is performing this deployment status
	 * 
	 * @return the user which is performing this action is represented by the URI
	 */
	public String getUserPerformingAction();

	/**
	 * Returns the description for this application
	 * 
	 * @return a user editable description which describes this application configuration
	 */
	public String getDescription();
	
	/**
	 * Returns the service container binding deployment status .
	 * 
	 * @param scb the service container binding for which we're returning our status.
	 * 
	 * @return the deployment status of the scb 
	 */
	public ServiceContainerBindingDeploymentStatus getServiceContainerBindingDeploymentStatus(ServiceContainerBinding scb);
}
