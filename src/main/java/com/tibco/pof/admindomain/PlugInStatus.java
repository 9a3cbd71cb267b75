package com.tibco.pof.admindomain;

import java.util.List;
import java.util.Locale;

/**
 * This interface represents that status of a server deployment plug in.
 *
 */
public interface PlugInStatus extends DeployedStatus{

	/**
	 * This method tells whether the action that this status 
	 * represents has been called or not.
	 */
	public boolean hasBeenCalled();
	
	/**
	 * This method tells whether the given deployment action has been called or not.
	 * @param deploymentAction The deployment action to lookup.
	 */
	public boolean hasBeenCalled(String deploymentAction);
	
	/**
	 * Checks if the children have been called
	 */
	public boolean haveChildrenBeenCalled();

	/**
	 * This method returns true when the action that this status represents succeeded.
	 */
	public boolean hasCompletedSuccessfully();

	/**
	 * Checks if the children have completed successfully
	 */
	public boolean haveChildrenCompletedSuccessfully();

	/**
	 * This method retrieves a list of the children statuses of this status object.
	 */
	public List getChildrenStatuses();

	/**
	 * This method gets all the actions.
	 * @return the actions
	 */
	public List getActions();

	/**
	 * This method gets the status for a given action
	 * @param action whose status to get
	 * @return action status
	 */
	public boolean isActionCompletedSuccessfully(String action);

	/**
	 * This method retrieves the status of the plug in action in a certain locale
	 * 
	 * @param locale
	 * @return the description of the plugin including the current status
	 */
	public String getStatus(String action, Locale locale);
	
	/**
	 * This method retrieves the name of the plug in action in a certain locale
	 * @param locale
	 * @return the name of the plug in action
	 */
	public String getDisplayableActionName(String action, Locale locale);	

	/**
	 * Does any child have actions
	 */
	public boolean doesAnyChildHaveActions();
	
	/**
	 * @return the displayable string
	 */
	@Override
	public String toString();
	
	/**
	 * toString in given locale
	 */
	public String toString(Locale locale);

}
