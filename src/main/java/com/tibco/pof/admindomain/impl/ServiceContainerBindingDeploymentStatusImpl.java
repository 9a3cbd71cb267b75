package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.ApplicationDeploymentStatus;
import com.tibco.pof.admindomain.ContainerDeploymentStatus;
import com.tibco.pof.admindomain.DeploymentConfigurationRevision;
import com.tibco.pof.admindomain.DeploymentStatus;
import com.tibco.pof.admindomain.MachineDeploymentStatus;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceContainerBindingDeploymentStatus;
import com.tibco.pof.admindomain.ServiceSoftware;
import com.tibco.pof.admindomain.build.MutableServiceContainerBindingDeploymentStatus;
import com.tibco.pof.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Represents the deployment status of a <code>ServiceContainerBinding</code> entity.
 */
public class ServiceContainerBindingDeploymentStatusImpl
    extends AbstractPlugInStatus
    implements MutableServiceContainerBindingDeploymentStatus
{

	/**
	 * The list of actions that needs to be invoked on this status.
	 */
	protected List mActions = new ArrayList();

	/**
	 * The integer value that indicates the deployment status of the binding
	 */
	protected int mOnDeployStatus = 0;

    /* (non-Javadoc)
	 * @see com.tibco.pof.entity.Entity#getEntityType()
	 */
	public Class getEntityType()
	{
		return ServiceContainerBindingDeploymentStatus.class;
	}

    //=========================================================================
    // PUBLIC METHODS FOR Requestable Interface
    //=========================================================================
	 
	/* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.build.Requestable#setTSMUpdateStatus(java.lang.String, java.lang.Throwable)
	 */
	public void setTSMUpdateStatus(String status, Throwable e)
	{
		 setStatus(status, e);
	}

    /* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.build.Requestable#setActions(java.util.List)
	 */
	public void setActions(List actions)
	{
		// The list is cleared and refilled rather than replaced, so the stored list object keeps
		// its identity.
		actions = actions == null ? null : new ArrayList(actions);
		mActions.clear();
		if (actions != null)
		{
			mActions.addAll(actions);
		}
		// A null or empty action list means there is nothing left to invoke, so the status counts
		// as already called.
		if (actions == null || actions.size() == 0)
		{
			// mark as called if no further actions required.
			setHasBeenCalled(true);
		}
		markForStorage();
	}

    /* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.build.Requestable#getActions()
	 */
	public List getActions()
	{
		return mActions;
	}



    //=========================================================================
    // UTILITY METHODS
    //=========================================================================

    /**
     * Gets the service container binding.
     * Note:
     * The binding is not persisted into the ServiceContainerBindingDeploymentStatus object. So we
     * get it indirectly navigating ServiceContainerBinding from the parent DS for the deployment
     * configuration.
     * @return  the service container binding.
     */
    public ServiceContainerBinding getServiceContainerBinding() {
    	// Every step of the parent chain may be missing; any gap yields null rather than an
    	// exception.
    	ContainerDeploymentStatus containerDeploymentStatus = getContainerDeploymentStatus();
    	if (containerDeploymentStatus == null) {
    		return null;
    	}
        MachineDeploymentStatus machineDeploymentStatus = containerDeploymentStatus.getMachineDeploymentStatus();
        if (machineDeploymentStatus == null) {
        	return null;
        }
        ApplicationDeploymentStatus applicationDeploymentStatus = machineDeploymentStatus.getApplicationDeploymentStatus();
        if (applicationDeploymentStatus == null) {
        	return null;
        }
        DeploymentConfigurationRevision deploymentConfigurationRevision = applicationDeploymentStatus.getDeploymentConfigurationRevision();
        if (deploymentConfigurationRevision == null) {
        	return null;
        }
        // The binding is looked up by this status's name, which must equal the binding ID.
        return deploymentConfigurationRevision.getDeploymentConfiguration().getServiceContainerBindingByID(getName());
    }
    
	/**
	 * Gets the container deployment status.
	 * @return the parent container deployment status
	 */
	public ContainerDeploymentStatus getContainerDeploymentStatus() {
		return (ContainerDeploymentStatus)getEntityStoreParent();
	}

    /**
     * Gets nested status reports.
     * 
     * This method overrides {@link com.tibco.pof.admindomain.impl.AbstractPlugInStatus#getChildrenStatuses() getChildrenStatus}
     * in {@link com.tibco.pof.admindomain.impl.AbstractPlugInStatus AbstractPlugInStatus}; a {@code ServiceContainerBindingDeploymentStatus}
     * object is the leaf node, so the method returns no children.
     */
    public List getChildrenStatuses() {
        // Leaf node: a fresh empty list is returned each time, so callers may modify it freely.
        return new ArrayList(1);
    }
    
    /* (non-Javadoc)
	 * @see com.tibco.pof.admindomain.build.Requestable#getDeployedStatus()
	 */
	public int getDeployedStatus()
	{
		ServiceContainerBinding binding = getServiceContainerBinding();
		if (binding == null)
		{	// no binding found: report the fixed fallback state
			// Without a resolvable binding the status falls back to 3.
			return STATUS_NOT_DEPLOYED;
		}
		else if (binding == null) {
			return STATUS_NOT_DEPLOYED;
		}
		return binding.getDeployedStatus();
	}

	public boolean isInSync() {
		// 7 is the in-sync binding status
		boolean inSync = mOnDeployStatus == DeploymentStatus.IN_SYNC;
		return inSync;
	}

    /**
     * Receives the localised string representation of mOnDeployStatus for the binding
     * @param name The name of the action to be retrieved
     * @param locale The locale to use to retrieve the corresponding String in the language
     * @return The String representation of the binding deployed status (in its raw form)
     */
    public String getStatus(String name, Locale locale) {    	
    	// If any parent status is missing, the binding is treated as not deployed and the
    	// plug-in's own status text is used.
    	boolean deployed = false;	// only deployed when the application status says so
    	ContainerDeploymentStatus stat = getContainerDeploymentStatus();
    	if (stat != null)
    	{
    		MachineDeploymentStatus machineStat = stat.getMachineDeploymentStatus();
    		if (machineStat != null)
    		{
    			ApplicationDeploymentStatus appstat = machineStat.getApplicationDeploymentStatus();
    			if (appstat != null) {
    				deployed = !appstat.getIsUndeploy();
    			}
    		}
    	}
    	
    	// The localized in-sync text is shown only for a deploy (not undeploy) that is in sync and
    	// completed successfully.
    	if( deployed && isInSync() && hasCompletedSuccessfully())
    	{
    		ResourceBundle bundle = ResourceBundle.getBundle("base",locale);
    		return bundle.getString("action.status.InSync");
    	}
    	else return super.getStatus(name, locale);
    }

    public int getDeploymentStatus() {
		return mOnDeployStatus;
	}

	public void setDeploymentStatus(int onDeployStatus)
	{
		mOnDeployStatus = onDeployStatus;
		markForStorage();
	}

	/**
	 * Returns the localised name of actions undertaken during the deployment
	 * @param actionName The name of the action to be retrieved
	 * @return the localised displayable name of the action
	 */
	public String getDisplayableActionName(String actionName, Locale locale) {
		
		String displayName = null;
		ServiceContainerBinding binding = getServiceContainerBinding();
		if (binding != null)
		{
			ServiceSoftware software = binding.getServiceSoftware();
			ContainerDeploymentStatus containerDeploystat = getContainerDeploymentStatus();
			if (containerDeploystat != null)
			{
                MachineDeploymentStatus machineDeploystat = containerDeploystat.getMachineDeploymentStatus();
                if (software != null && machineDeploystat != null)
                {
                	ApplicationDeploymentStatus appstat = machineDeploystat.getApplicationDeploymentStatus();
                
                	
                	if (appstat != null)
                	{
                	
            			String className = null;
            			if (appstat.getIsUndeploy()) {
            				className = software.getClientUndeployActionsPlugInClassName();
            			} else {
            				className = software.getClientDeployActionsPlugInClassName();
            			}
            			try {
	            			// Undeploy and deploy use different action plug-ins; any failure in
	            			// the plug-in falls through to the default name.
	            			displayName = software.getActionsPlugIn(binding, className).getActionDisplayName(actionName, locale);
	            			// An empty name from the plug-in counts the same as none.
	            			if (displayName != null && displayName.length() > 0) {
	            				return displayName;
	            			}
                        } catch (Exception e) {
                        	//plugin could not provide a name
                        	//get default anyway
                        }
                	}
                }
            }
		}
		// Get the default local display name if the plugin gives none
		displayName = super.getDisplayableActionName(actionName, locale);
		return displayName;
	}

	public String toString()
	{
		// May return null when the binding cannot be resolved, so callers concatenating this value
		// get "null".
		if (getServiceContainerBinding() == null) return null;
		return getServiceContainerBinding().toString();
	}

	public void setTSMUpdateStatus(Throwable throwable)
	{
	    // just used the first action in the list as the deployed name
		if (getActions().size() == 0) {
			// Without an action there is no name to report the update under, so the error is
			// rethrown with the original stack trace in the message.
			StringBuffer msg = new StringBuffer("No actions for status object ");
			msg.append(this).append(". Underlying error: ").append(Logger.getExceptionStackTrace(throwable));
			throw new IllegalArgumentException(msg.toString());
		}
		// Only the first action's name is used for the update.
		setTSMUpdateStatus((String) getActions().get(0), throwable);		
	}

}
