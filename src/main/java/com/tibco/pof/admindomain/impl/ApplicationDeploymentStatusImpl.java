/*
 * Records the outcome of one deploy or undeploy run of an application: whether it was an undeploy,
 * who ran it, when the status was created, which server plug-ins were called, and a per-plug-in
 * result keyed by the plug-in's class name. Per-machine statuses are child entities named after
 * each machine. The lookup methods walk that tree from machine to container to service binding,
 * matching child entity names against configuration IDs. Setters call markForStorage so the entity
 * store persists the change, and the overall deployed state is read through the linked deployment
 * configuration revision.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.ContainerDeploymentStatus;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.MachineDeploymentStatus;
import com.tibco.pof.admindomain.ServerDeploymentPlugIn;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableApplicationDeploymentStatus;
import com.tibco.pof.admindomain.build.MutableMachineDeploymentStatus;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.util.exception.LocalizedException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ApplicationDeploymentStatusImpl extends AbstractPlugInStatus implements MutableApplicationDeploymentStatus {
    
    /**
     * Message key looked up in the "base" bundle by both toString methods, so the text does not
     * depend on this status's contents.
     */
    private static final String STATUS_NAME_KEY = "description.ApplicationPlugInStatus.statusName";
    
    /**
     * Decides whether getDisplayableActionName returns the undeploy or the deploy description of a
     * plug-in.
     */
    protected boolean mIsUndeploy = false;
    protected String mUserName = null;
    /**
     * Holds plug-in class names, not plug-in objects; filled by setCalledPlugIns and handed out as
     * the same list object by getActions.
     */
    protected List mCalledPlugIns = new ArrayList();
    
    /**
     * Zero means unset, and getStatusCreationTime then reports the last-modified time instead.
     */
    protected long mStatusCreationTime = 0;
    
    public Class getEntityType() {
        return ApplicationDeploymentStatus.class;
    }

    public boolean getIsUndeploy() {
        return mIsUndeploy;
    }
    
    public Date getStatusCreationTime(){
        if (mStatusCreationTime == 0){
            //If the statusCreationTime hasn't been set, then we fall back on the last modified time.
            return new Date(getLastModified());
        }
        else
            return new Date(mStatusCreationTime);
    }
    
    /**
     * Package-private; stamps the current wall-clock time, which makes the field non-zero so the
     * last-modified fallback stops applying.
     */
    void setStatusCreationTime(){
        mStatusCreationTime = System.currentTimeMillis();
        markForStorage();
    }

    public void setIsUndeploy(boolean isUndeploy) {
        mIsUndeploy = isUndeploy;
        markForStorage();
    }
    
    public DeploymentConfigurationRevision getDeploymentConfigurationRevision() {
        return (DeploymentConfigurationRevision) getReference(DeploymentConfigurationRevision.class);
    }
    
    /**
     * Machine statuses are the children of type MachineDeploymentStatus; every lookup method below
     * starts from this list.
     */
    public List getMachineDeploymentStatuses() {
        return getChildren(MachineDeploymentStatus.class);
    }

    public void setDeploymentConfigurationRevision(
            DeploymentConfigurationRevision deploymentConfigurationRevision) {
        setReference(deploymentConfigurationRevision);
    }

    public MutableMachineDeploymentStatus addMachineDeploymentStatus(
            Machine machine, Locale locale) {
        // The child is named with the machine name, which is the key getMachineDeploymentStatus
        // later uses; the cast assumes addChild builds an instance of the requested class.
        MachineDeploymentStatusImpl status = (MachineDeploymentStatusImpl) this.addChild(MachineDeploymentStatusImpl.class, machine.getName());
        // Actions are set with the caller's locale right after creation and before the status is
        // handed back.
        status.setActions(locale);
        return status;
    }

    public MachineDeploymentStatus getMachineDeploymentStatus(Machine machine) {
        return (MachineDeploymentStatus)
                this.getChildByName(MachineDeploymentStatus.class, machine.getName());
    }

    /**
     * Appends each plug-in's class name to whatever the list already holds, so getActions yields
     * names that match the keys used by setServerPlugInStatus and getDisplayableActionName.
     */
    public void setCalledPlugIns(List calledPlugIns) {
        for (Iterator i = calledPlugIns.iterator(); i.hasNext();)
        {
            Object plugIn = i.next();
            mCalledPlugIns.add(plugIn.getClass().getName());
        }
    }
    
    public List getActions() {
        return mCalledPlugIns;
    }

    /**
     * Plug-in results are keyed by the plug-in's runtime class name, the same key
     * setServerPlugInStatus writes.
     */
    public String getDisplayableServerPlugInStatus(ServerDeploymentPlugIn plugIn, Locale locale) {
        return getStatus(plugIn.getClass().getName(), locale);
    }
    
    /**
     * Scans machines in list order and then their container statuses, returning the first whose
     * entity name equals the container configuration's ID; null when nothing matches or there are
     * no machines.
     */
    public ContainerDeploymentStatus getContainerDeploymentStatus(ContainerConfiguration cc) {
        List machineDeploymentStatus = getMachineDeploymentStatuses();
        ContainerDeploymentStatus containerDeploymentStatus = null;
        for (Iterator i = machineDeploymentStatus.iterator();i.hasNext();)
        {
            MachineDeploymentStatus mDeploymentStatus = (MachineDeploymentStatus)i.next();
            List containerDeploymentStatuses = mDeploymentStatus.getContainerDeploymentStatuses();
            for (Iterator j = containerDeploymentStatuses.iterator();j.hasNext();)
            {
                containerDeploymentStatus = (ContainerDeploymentStatus)j.next();
                if (((Entity)containerDeploymentStatus).getName().equals(cc.getID()))
                    return containerDeploymentStatus;
            }
        }
        return null;
    }

    /**
     * Same walk one level deeper: each binding status's entity name is compared with the binding's
     * ID, the first match wins, and null means none matched.
     */
    public ServiceContainerBindingDeploymentStatus getServiceContainerBindingDeploymentStatus(
            ServiceContainerBinding serviceContainerBinding) {
        List machineDeploymentStatus = getMachineDeploymentStatuses();
        
        for (Iterator i = machineDeploymentStatus.iterator();i.hasNext();)
        {
            MachineDeploymentStatus mDeploymentStatus = (MachineDeploymentStatus)i.next();
            List containerDeploymentStatuses = mDeploymentStatus.getContainerDeploymentStatuses();
            for (Iterator j = containerDeploymentStatuses.iterator();j.hasNext();)
            {
                ContainerDeploymentStatus containerDeploymentStatus = (ContainerDeploymentStatus)j.next();
                List bindingDeploymentStatuses = containerDeploymentStatus.getServiceContainerBindingDeploymentStatuses();
                for (Iterator k = bindingDeploymentStatuses.iterator();k.hasNext();)
                {
                    ServiceContainerBindingDeploymentStatus status = (ServiceContainerBindingDeploymentStatus)k.next();
                    if (((Entity)status).getName().equals(serviceContainerBinding.getID()))
                        return status;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the single lookups, collects every binding status across all machines and containers
     * whose binding belongs to the given service configuration; the result is an empty list, not
     * null, when none match.
     */
    public List getServiceContainerBindingDeploymentStatuses(
            ServiceConfiguration serviceConfiguration) {
        List bindingStatuses = new ArrayList();
        
        List machineDeploymentStatus = getMachineDeploymentStatuses();
        for (Iterator i = machineDeploymentStatus.iterator();i.hasNext();)
        {
            MachineDeploymentStatus mDeploymentStatus = (MachineDeploymentStatus)i.next();
            List containerDeploymentStatuses = mDeploymentStatus.getContainerDeploymentStatuses();
            for (Iterator j = containerDeploymentStatuses.iterator();j.hasNext();)
            {
                ContainerDeploymentStatus containerDeploymentStatus = (ContainerDeploymentStatus)j.next();
                List bindingDeploymentStatuses = containerDeploymentStatus.getServiceContainerBindingDeploymentStatuses();
                for (Iterator k = bindingDeploymentStatuses.iterator();k.hasNext();)
                {
                    ServiceContainerBindingDeploymentStatus status = (ServiceContainerBindingDeploymentStatus)k.next();
                    ServiceContainerBinding scb = status.getServiceContainerBinding();
                    // Statuses without a binding are skipped; the service configuration is matched
                    // with equals.
                    if ( (scb != null) && (scb.getServiceConfiguration().equals(serviceConfiguration)) )
                        bindingStatuses.add(status);
                }
            }
        }
        return bindingStatuses;
    }

    public String getUserPerformingAction() {
        return mUserName;
    }

    /**
     * Stores the throwable as this plug-in's result under its class name, which
     * getDisplayableServerPlugInStatus later reads back per locale.
     */
    public void setServerPlugInStatus(ServerDeploymentPlugIn plugIn, Throwable status) {
        setStatus(plugIn.getClass().getName(), status);
    }

    public void setUserPerformingAction(String userName) {
        markForStorage();
        mUserName = userName;
    }
    
    /**
     * Resolves the plug-in by class name, such as an entry from getActions, from this domain's
     * administrator model, then picks its undeploy or deploy description according to the undeploy
     * flag.
     */
    public String getDisplayableActionName(String serverPlugInClassName,
            Locale locale) {
        ServerDeploymentPlugIn deploymentPlugIns = ConsoleFactory.getAdministratorModel((AdminDomain)getDomain()).getServerDeploymentPlugIn(serverPlugInClassName);
        if (getIsUndeploy())
            return deploymentPlugIns.getUndeployActionDescription(locale);
        else
            return deploymentPlugIns.getDeployActionDescription(locale);
    }
    
    public String toString() {
        
        // A null locale is passed on to the localized message lookup.
        return toString(null);
    }

    public String toString(Locale locale) {
    	return LocalizedException.getFormattedMessage("base", 
    			locale, 
    			STATUS_NAME_KEY,
    			null);
    }

    /**
     * The sub-statuses shown under this status are exactly the machine statuses.
     */
    public List getChildrenStatuses() {
        return getMachineDeploymentStatuses();
    }

	/**
	 * Reports the deployed state of the configuration this revision belongs to rather than of this
	 * run; STATUS_NOT_DEPLOYED when the revision or its configuration is missing.
	 */
	public int getDeployedStatus() {
    	
		DeploymentConfigurationRevision dcr = getDeploymentConfigurationRevision();
		
		if (dcr == null) return STATUS_NOT_DEPLOYED;
		
		DeploymentConfiguration dc = dcr.getDeploymentConfiguration();
		
		if (dc == null) return STATUS_NOT_DEPLOYED;
		
		return dc.getDeployedStatus();
	}

}
