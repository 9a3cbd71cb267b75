package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.MachineDeploymentStatus;
import com.tibco.pof.admindomain.OSProcess;

import java.util.Locale;

/** 
 * A mutable version of {@link MachineDeploymentStatus}
 * @see MachineDeploymentStatus
 */
public interface MutableMachineDeploymentStatus extends MachineDeploymentStatus {
    /**
     * Obtain the machine name.
     * @return The machine name.
     */
    @Override
    public String getMachineName();

    /**
     * Sets the deployment status Throwable object.
     * @param deploymentStatusInfo The status Throwable object to set.
     * @see Throwable
     */
    public void setStatus(java.lang.Throwable deploymentStatusInfo);

    /*-----------------------------------------------------------
                    Container Deployment Operations

      -----------------------------------------------------------*/

    /**
     * Add a container deployment status.
     * @param osprocess The OSProcess associated with the container software.
     * @return The new container deployment status.
     * @see OSProcess
     * @see ContainerDeploymentStatus
     */
    public MutableContainerDeploymentStatus addContainerDeploymentStatus(OSProcess osprocess);

    /**
     * Sets whether the deployment action has been called.
     * @param hasBeenCalled True if the deployment operation has been called.
     * @see ContainerDeploymentStatus
     */
    public void setHasBeenCalled(boolean hasBeenCalled);

    /**
     * Sets whether the deployment host is down.
     * @param isDown Whether the deployment host is down.
     * @param failureType Locale used for the failure.
     */
    public void setIsDown(boolean isDown,
                          Locale failureType);

    /**
     * Sets whether HawkConsole can be reached to perform the deployment.
    * @param hawkConsoleNotAvailable Whether HawkConsole can be reached. 
     * @param hawkConsoleFailureType Locale used for the failure.
     */
    public void setHawkConsoleNotAvailable(boolean hawkConsoleNotAvailable,
                                           Locale hawkConsoleFailureType);
    /**
     * Sets whether a attempt been made to reach HawkConsole to perform the deployment.
     * @param hasAttemptBeenMadeToContact Whether we have tried to reach HawkConsole. 
     */
    public void setHasAttemptBeenMadeToContact(boolean hasAttemptBeenMadeToContact);

}
