package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.ServiceContainerBindingDeploymentStatus;

import java.util.List;

/** 
 * A mutable version of {@link ServiceContainerBindingDeploymentStatus}
 * @see ServiceContainerBindingDeploymentStatus
 */
public interface MutableServiceContainerBindingDeploymentStatus
        extends ServiceContainerBindingDeploymentStatus {

    /**
     * Sets the TSM update status.
     * @param tsmUpdateStatus  The TSM update status.
     */
    public void setTSMUpdateStatus(java.lang.Throwable tsmUpdateStatus);

    /**
     * Sets the TSM update status.
     * @param instancePath The instance path.
     * @param error The error.
     */
    public void setTSMUpdateStatus(String instancePath,
                                   java.lang.Throwable error);

    /**
     * Sets the status of any actions applied with this binding deployment.
     * @param actions The list of actions.
     */
    public void setActions(List actions);

    /**
     * Sets whether this binding has been called.
     * @param hasBeenCalled Whether this binding has been called.
     */
    public void setHasBeenCalled(boolean hasBeenCalled);

    /**
     * Sets the state of the deployment.
      * @param deploymentStatus The state of deployment.
      * @see ServiceContainerBindingDeploymentStatus
     */
    public void setDeploymentStatus(int deploymentStatus);
}
