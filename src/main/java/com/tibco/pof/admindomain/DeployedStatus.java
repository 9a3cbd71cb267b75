package com.tibco.pof.admindomain;

import java.util.Locale;

/**
 * Status codes are 1 to 14 and each must stay unique, because getDeployedStatus returns one of
 * them and getDisplayableDeployedStatus maps the number back to text. Changing a value changes the
 * meaning of stored or exchanged codes, and no code is given 0.
 */
public interface DeployedStatus
{
	/**
	 * The application has been deployed and started successfully.
	 */
	final static int STATUS_SUCCESS = 1;

	/**
	 * The server plug-In failed and was rolled back successfully.
	 */
	final static int STATUS_SERVER_FAILURE = 2;

	/**
	 * The application has not been deployed and started as of this revision.
	 */
	final static int STATUS_NOT_DEPLOYED = 3;

	/**
	 * The deployment has not been called as of this revision.
	 */
	final static int STATUS_NOT_CALLED = 4;

	/**
	 * The application has been undeployed successfully as of this revision.
	 */
	final static int STATUS_UNDEPLOYED = 5;

	/**
	 * The container has not been started and marked as running as of this
	 * revision.
	 */
	final static int STATUS_CONTAINER_NOT_CALLED = 6;

	/**
	 * The container failed to start as of this revision.
	 */
	final static int STATUS_CONTAINER_FAILURE = 7;

	/**
	 * The bindings have not been deployed and started as of this revision.
	 */
	final static int STATUS_BINDING_NOT_CALLED = 8;

	/**
	 * When at least one binding on the container failed to deploy successfully
	 * as of this revision.
	 */
	final static int STATUS_BINDING_FAILURE = 9;

	/**
	 * The application was disabled and successfully undeployed as of this
	 * revision.
	 */
	final static int STATUS_DISABLED = 10;

	/**
	 * The Hawk agent running on the machine is not available.
	 */
	final static int STATUS_HAWK_AGENT_NOT_AVAILABLE = 11;

	/**
	 * The Hawk agent reported a failure.
	 */
	final static int STATUS_HAWK_AGENT_FAILURE = 12;

	/**
	 * The deployment has started, but not yet finished.
	 */
	final static int STATUS_DEPLOYING = 13;

	/**
	 * The undeployment has started, but not yet finished.
	 */
	final static int STATUS_UNDEPLOYING = 14;

	/**
	 * get the deployment status of this object.
	 * 
	 * @return get the deployment status of this object, one of the STATUS_
	 *         constants
	 */
	public int getDeployedStatus();

	/**
	 * Get a user-presentable description of the deployment status.
	 * 
	 * @param status
	 *            The status.
	 * @param locale
	 *            The locale.
	 * 
	 * @return The status description.
	 */
	public String getDisplayableDeployedStatus(int status, Locale locale);

}
