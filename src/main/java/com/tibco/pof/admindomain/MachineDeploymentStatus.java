package com.tibco.pof.admindomain;

import java.util.List;

/**
 * This interface represents the status of deployment on a machine.
 *
 */
public interface MachineDeploymentStatus extends PlugInStatus{
	/**
	 * This method retrieves the ApplicationDeploymentStatus related to this object.
	 */
	public ApplicationDeploymentStatus getApplicationDeploymentStatus();

	/**
	 * This method retrieves a list of all ContainerDeploymentStatus objects that
	 * are related to this object.
	 */
	public List getContainerDeploymentStatuses();

	/**
	 * This method returns the ContainerDeploymentStatus that matches the specified
	 * process.
	 */
	public ContainerDeploymentStatus getContainerDeploymentStatus(OSProcess process);

	/**
	 * This method returns the name of the machine to which this status relates.
	 */
	public String getMachineName();

	/**
	 * This method returns whether the machine is down or not.
	 */
	public boolean getIsDown();

	/**
	 * This method returns the URI of the machine.
	 */
	public String getURI();
	
	/**
	 * This method returns whether or not an attempt has been made to contact the machine.
	 */
	public boolean hasAttemptBeenMadeToContact();
}
