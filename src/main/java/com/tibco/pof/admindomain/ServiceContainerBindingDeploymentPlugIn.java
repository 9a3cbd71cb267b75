package com.tibco.pof.admindomain;

import java.util.Map;

/**
 * ServiceContainerBindingDeploymentPlugin.<br>
 * A plug-in used to handle <em>all of the</em> deployment and undeployment 
 * for a particular component type (container or service). 
 */
public interface ServiceContainerBindingDeploymentPlugIn 
{
    /**
	 * Deploy the service container binding.
	 * @param serviceContainerBinding the container for which the plugin is being asked to deplay.
	 * @param machineTempDirectory	the directory in which to place any temporary files 
	 * @param containerDeploymentPlugIn the container PlugIn to be deployed with.
	 * @throws Throwable throws exception if deployment process encountered problems.
	 */
	public void performAction(ServiceContainerBinding serviceContainerBinding, String machineTempDirectory, ContainerDeploymentPlugIn containerDeploymentPlugIn, Map attributes) throws Throwable;
}
