package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.ServerDeploymentPlugIn;

import java.util.List;
import java.util.Locale;

/**
 * A mutable application deployment status.
 * See the class documentation for details.
 */
public interface MutableApplicationDeploymentStatus extends ApplicationDeploymentStatus
{
 
    /**
     * Sets the deployment configuration revision.
     */
	public void setDeploymentConfigurationRevision(DeploymentConfigurationRevision deploymentConfigurationRevision);

	/**
	 * Adds a machine deployment status to this application deployment status.
     * @param machine a machine to associate with this object.
	 * @param locale the locale to use to format the results.
     * @return the deployment status of this machine.
	 */
	public MutableMachineDeploymentStatus addMachineDeploymentStatus(Machine machine, Locale locale);
	
	/**
	 * Set this application configuration to be undeployed.
	 * @param isUndeploy indicates whether to undeploy.
	 */
	public void setIsUndeploy(boolean isUndeploy);
	
	/**
	 * set the server plug-ins.
	 * @param callPlugIns 
	 */
	public void setCalledPlugIns(List callPlugIns);
	
	/**
	 * Set the server plug-in status.
	 * @param serverPlugIn  
	 * @param e the exception if applicable.
	 */
	public void setServerPlugInStatus(ServerDeploymentPlugIn serverPlugIn, Throwable e);
	
	/**
	 * set the user initiated the action
	 * @param userName  
	 */
	public void setUserPerformingAction(String userName);
	
	/**
	 * Set the description
	 * @param desc optional.
	 */
	public void setDescription(String desc);
	
	/**
	 * Records whether this status has already been called; MutableContainerDeploymentStatus has a
	 * matching setter.
	 */
	public void setHasBeenCalled(boolean hasBeenCalled);

}
