package com.tibco.pof.admindomain;

import java.util.Locale;
import java.util.Map;

/**
 * Details about the current status of a deployment are exposed here.
 */
public interface DeploymentStatus 
{
	/**
	 * The DeploymentConfiguration has been created but not yet deployed.
	 *
	 * @see com.tibco.pof.admindomain.DeploymentConfiguration
	 */
	public static final int DEPLOYABLE_NEW = 1;

	/**
	 * The application archive has changed since the previous deployment.
	 *
	 * @see com.tibco.pof.admindomain.DeploymentConfiguration
	 */
	public static final int DEPLOYABLE_ARCHIVE_UPDATE = 2;

	/**
	 * The deployment descriptor has changed since the previous deployment.
	 *
	 * @see com.tibco.pof.admindomain.DeploymentConfiguration
	 */
	public static final int DEPLOYABLE_DD_UPDATE = 3;

	/**
	 * The configuration has changed since the previous deployment.
	 */
	public static final int DEPLOYABLE_CONFIG_UPDATE = 4;

	/**
	 * The object needs configuration.
	 */
	public static final int NEEDS_CONFIGURATION = 6;

	/**
	 * Application is in sync with the server.
	 *
	 * @see com.tibco.pof.admindomain.DeploymentConfiguration
	 * @see com.tibco.pof.admindomain.ApplicationConfiguration
	 */
	public static final int IN_SYNC = 7;

	/** The service configuration does not have any container configurations involved in its deployment */
	public static final int NEEDS_CONTAINER = 8;

	/** The service configuration does not have any container bindings yet */
	public static final int NEEDS_BINDING = 9;

	/**
	 * The object is disabled.
	 */
	public static final int DISABLED = 10;
	
	/**
	 * A service requires deployment.
	 */
	public static final int SERVICE_REQUIRES_DEPLOYMENT = 11;
	
	/**
	 * A container configuration requires deployment.
	 */
	public static final int CONTAINER_REQUIRES_DEPLOYMENT = 12;

	/**
	 * A Service Configuration needs configuring.
	 */
	public static final int SERVICE_REQUIRES_CONFIGURATION = 13;
	
	/**
	 * A Container Configuration needs configuring.
	 */
	public static final int CONTAINER_REQUIRES_CONFIGURATION = 14;
	
	
	/**
	 * The object is new and its last deployment failed.
	 *
	 * @see com.tibco.pof.admindomain.DeploymentConfiguration
	 */
	public static final int DEPLOYABLE_NEW_LAST_DEPLOY_FAILED = 15;
	
	
	/**
	 * The disabled object is deployable for deletion.
	 */
	public static final int DEPLOYABLE_DISABLED_DELETE = 16;
	
	/**
	 * The object is deployable for deletion.
	 */
	public static final int DEPLOYABLE_DELETE = 5;

	
    
	/**
	 * Returns one of the status codes declared above. The codes are not in declaration order:
	 * DEPLOYABLE_DELETE is 5, while 15 and 16 were added after 14, so callers must compare against
	 * the named constants rather than rely on numeric ranges.
	 */
	public int getDeploymentStatus();
	
	/**
	 * Status of the object's components, expressed with the same set of codes as
	 * getDeploymentStatus.
	 */
	public int getComponentDeploymentStatus();
	
	/**
	 * Turns a status code from this interface into display text for the given locale.
	 */
	public String getDisplayableDeploymentStatus(int status, Locale locale);
	
	/**
	 * This method returns true if upon the next revision deployment, the object in question will be deleted from the deployment.
	 */
	public boolean isMarkedForDeletionOnNextRevision();
	
	/**
	 * Returns the status recorded by setLastDeploymentStatus, using the same code set.
	 */
	public int getLastDeploymentStatus();
	
	/**
	 * Records the outcome of the last deployment from a map of deployment ids.
	 */
	public void setLastDeploymentStatus(Map deploymentIds);
	
	/**
	 * Indicates if an object requires configuration, or reconfiguration.
	 */
	public boolean isConfigurationNeeded();
	
	/**
	 * Indicates if an object requires deployment.
	 */
	public boolean isDeployable();
	
	/**
	 * Indicates if an object could become deployable.
	 */
	public boolean couldBeDeployable();
	
}
