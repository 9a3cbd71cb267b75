package com.tibco.pof.admindomain;

import com.tibco.pof.entity.Revision;

/**
 * This interface represents one Revision of a Deployment Configuration.
 */
public interface DeploymentConfigurationRevision extends Revision {
    /**
     * This method returns the active DeploymentConfiguration of this revision.
     */
    public DeploymentConfiguration getActiveDeploymentConfiguration();
    
    /**
     * This method returns the active Deployment of this revision.
     */
    public Deployment getActiveDeployment();

    /**
     * This method deploys this revision.
     */
    public void deploy();
    
    /**
     * This method returns the DeploymentConfiguration of this revision.
     */
    public DeploymentConfiguration getDeploymentConfiguration();
    
    /**
     * Clears the cached data of this DeploymentConfigurationRevision instance.
     */
    public void clearCache();
}
