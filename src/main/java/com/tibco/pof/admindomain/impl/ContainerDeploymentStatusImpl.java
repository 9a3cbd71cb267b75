package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.ContainerDeploymentStatus;
import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.DeploymentStatus;
import com.tibco.pof.admindomain.DomainOSProcess;
import com.tibco.pof.admindomain.MachineDeploymentStatus;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableContainerDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableServiceContainerBindingDeploymentStatus;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Implementation of the {@link ContainerDeploymentStatus} interface.
 *
 */
public class ContainerDeploymentStatusImpl extends AbstractPlugInStatus
    implements MutableContainerDeploymentStatus
{
    /**
     * Pending actions.
     */
    protected List mActions = new ArrayList();

    /**
     * First approximation of the process's deployment status.
     */
    protected int mOnDeployStatus = 0;

    /**
     * Set to true if the OSProcess to which this status belongs to as it's 'definition' a domain
     * OSProcess instead of a {@link ContainerConfiguration}.
     */
    protected boolean mDomainOSProcess = false;

    /** {@inheritDoc} */
    public Class getEntityType() {
        return ContainerDeploymentStatus.class;
    }

    /**
     * Set the OSProcess.
     *
     * @param osProcess The OSProcess this status object represents.
     */
    public void setOSProcess(OSProcess osProcess) {

        // Only the kind of process is kept, not the object; getOSProcess finds it again by this
        // status's name, so the name must match the process ID.
        if (osProcess instanceof DomainOSProcess) {

            // The OSProcess associated to this status is a domain OSProcess instead of a
            // ContainerConfiguration.
            mDomainOSProcess = true;
        }
        else {
            mDomainOSProcess = false;
        }

        markForStorage();
    }

    /**
     * Return the OSProcess for which this object represents its deployment status.
     *
     * @return The OSProcess this status object represents.
     */
    public OSProcess getOSProcess() {

        // Which lookup applies depends on the flag set in setOSProcess, not on the stored object,
        // so the flag must be set before this is called.
        if(mDomainOSProcess == true)
        {
            // If the definition of the OSProcess associated with this status object is a
            // domain OSProcess instance, we can return it by just doing a domain lookup since
            // the name of this object doubles as the ID of the OSProcess.
            return (OSProcess) getDomain().getChildByID(OSProcess.class, getName());
        }

        // Lookups that fail by EntityNotFoundException, or any null link along the chain, yield
        // null rather than an exception.
        try {
            ApplicationDeploymentStatus deploymentStatus = getApplicationDeploymentStatus();

            if (deploymentStatus == null) {
                return null;
            }
            DeploymentConfigurationRevision deploymentConfigurationRevision = deploymentStatus.getDeploymentConfigurationRevision();

            if (deploymentConfigurationRevision == null) {
                return null;
            }

            DeploymentConfiguration deploymentConfiguration = deploymentConfigurationRevision.getDeploymentConfiguration();

            if (deploymentConfiguration == null) {
                return null;
            }
            else {
                // The name of this status doubles as the container configuration ID within the
                // deployment configuration revision.
                return deploymentConfiguration.getContainerConfigurationByID(getName());
            }
        }

        catch (EntityNotFoundException entityNotFoundException) {
            return null;
        }
    }

    /**
     * Return the parent {@link ApplicationDeploymentStatus} object.
     *
     * @return the parent {@link ApplicationDeploymentStatus} object.
     */
    public ApplicationDeploymentStatus getApplicationDeploymentStatus() {

        return getMachineDeploymentStatus().getApplicationDeploymentStatus();
    }

    /**
     * Get the parent machine status.
     *
     * @return The parent machine status.
     */
    public MachineDeploymentStatus getMachineDeploymentStatus() {
        // Statuses are stored as children of a machine status, so the store parent is cast to it.
        return (MachineDeploymentStatus) getEntityStoreParent();
    }

    /**
     * Return the {@link DeploymentConfigurationRevision} from which the OSProcess for which
     * this object represents its deployment status was defined.
     *
     * @return The snapshot of the process configuration.
     */
    public DeploymentConfigurationRevision getDeploymentConfigurationRevision() {
        return getApplicationDeploymentStatus().getDeploymentConfigurationRevision();
    }

    /**
     * Return the deployment statuses of the {@link ServiceContainerBinding} objects of this
     * object's process.
     *
     * @return return a list of deployment statuses for the service binding configuration instances
     * of this object's process.
     */
    public List getServiceContainerBindingDeploymentStatuses() {
        return getChildren(ServiceContainerBindingDeploymentStatus.class);
    }

    /**
     * Return the deployment status of one of the service container bindings attached to this
     * process.
     *
     * @param connection The binding whose status is being retrieved.
     *
     * @return the deployment status
     */
    public ServiceContainerBindingDeploymentStatus getServiceContainerBindingDeploymentStatus
        (ServiceContainerBinding connection) {
            // Binding statuses are stored as children named by the binding ID, as
            // addServiceContainerBindingDeploymentStatus creates them.
            return(ServiceContainerBindingDeploymentStatus)getChildByName(
                    ServiceContainerBindingDeploymentStatus.class,
              connection.getID());
    }

    /** {@inheritDoc} */
    public void setTSMUpdateStatus (String action, Throwable exception) {
        setStatus(action, exception);
    }

    /** {@inheritDoc} */
    public MutableServiceContainerBindingDeploymentStatus addServiceContainerBindingDeploymentStatus(ServiceContainerBinding serviceContainerBinding) {
        return (MutableServiceContainerBindingDeploymentStatus) addChild(
                ServiceContainerBindingDeploymentStatusImpl.class,
                serviceContainerBinding.getID());
    }

    /** {@inheritDoc} */
    public void setActions(List actions) {
        // The list is copied into the existing one, so later changes to the caller's list do not
        // affect this object.
        List copy = new ArrayList(actions);
        mActions.clear();
        mActions.addAll(copy);
        markForStorage();
    }

    public List getActions() {
        // The live internal list is returned, so changes made through it skip markForStorage.
        return mActions;
    }

    /** {@inheritDoc} */
    public java.lang.String toString() {
        // Returns null, not a string, when the process cannot be resolved.
        return getOSProcess()==null ? null : getOSProcess().toString();
    }

    /** {@inheritDoc} */
    public void setTSMUpdateStatus(Throwable throwable) {

        // An empty action list is rejected because the status is always recorded against the first
        // pending action; the message carries the stack trace of the original error so it is not
        // lost.
        if (getActions().size() == 0) {
            throw new IllegalArgumentException("No actions for status object " + this +
                                               ". Underlying error: " + Logger.getExceptionStackTrace(throwable));
        }

        // Only the first pending action is charged with the failure; the rest of the list is left
        // unchanged.
        setTSMUpdateStatus((String) getActions().get(0), throwable);
    }

    /** {@inheritDoc } */
    public int getDeploymentStatus() {
        return mOnDeployStatus;
    }

    /** {@inheritDoc } */
    public void setDeploymentStatus(int status) {
        mOnDeployStatus = status;
        markForStorage();
    }

    /** {@inheritDoc } */
    public List getChildrenStatuses() {
        return getServiceContainerBindingDeploymentStatuses();
    }

    /** {@inheritDoc} */
    public String getStatus(String action, Locale locale) {
        // The in-sync message replaces the plug-in status only while deploying, not undeploying,
        // and only after successful completion.
        if (isInSync() && !getApplicationDeploymentStatus().getIsUndeploy() && hasCompletedSuccessfully()) {
            ResourceBundle resourceBundle = ResourceBundle.getBundle ("base", locale);
            return resourceBundle.getString("action.status.InSync");
        }

        return super.getStatus(action, locale);
    }

    /**
     * Get the deployed status of this container.
     *
     * @return The status of the deployment.
     */
    public int getDeployedStatus() {
        OSProcess process = getOSProcess();

        if (process == null) {
            // A process that cannot be resolved reports 3; a domain OSProcess, which is not a
            // ContainerConfiguration, reports 1.
            return STATUS_NOT_DEPLOYED;
        }

        if (process instanceof ContainerConfiguration) {
            ContainerConfiguration container = (ContainerConfiguration) process;

            return container.getDeployedStatus();
        }
        else {
            return STATUS_SUCCESS;
        }
    }

    /**
     * Does this container need to be manually re-deployed.
     *
     * @return True means that the container is in sync and does not need to be re-deployed
     *         right now.
     */
    public boolean isInSync() {
        // The value 7 stored by setDeploymentStatus marks the container as in sync.
        return mOnDeployStatus == DeploymentStatus.IN_SYNC;
    }

    /** {@inheritDoc} */
    public String getDisplayableActionName(String action, Locale locale) {
        OSProcess process = getOSProcess();

        if (process != null) {
            ContainerSoftware software = process.getContainerSoftware();

            MachineDeploymentStatus machineDeploymentStatus = getMachineDeploymentStatus();

            if (software != null && machineDeploymentStatus != null) {
                ApplicationDeploymentStatus appDeploymentStatus = machineDeploymentStatus.getApplicationDeploymentStatus();

                if (appDeploymentStatus != null) {
                    String plugInName = null;

                    // Undeploy and deploy use different plug-in classes, so the display name
                    // follows the direction of the active deployment.
                    if (appDeploymentStatus.getIsUndeploy()) {
                        plugInName = software.getClientUndeployActionsPlugInClassName();
                    }
                    else {
                        plugInName = software.getClientDeployActionsPlugInClassName();
                    }

                    // Any failure from loading or querying the plug-in is swallowed and falls
                    // through to the default name.
                    try {
                        String plugInDisplayName = software.getActionsPlugIn(process,
                                plugInName).getActionDisplayName(action, locale);

                        // An empty or null plug-in name falls back to the superclass display name.
                        if (plugInDisplayName != null && plugInDisplayName.length() > 0) {
                            return plugInDisplayName;
                        }
                    }

                    catch (Exception exception) {
                    }
                }
            }
        }

        return super.getDisplayableActionName(action, locale);
    }
}
