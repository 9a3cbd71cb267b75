package com.tibco.pof.admindomain;

import com.tibco.archive.build.MutableApplicationArchive;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.Extendible;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.template.escape.EscapeHandler;

import java.util.List;

/**
 * Application Configuration type.
 *
 */
public interface ApplicationConfiguration extends Entity, Extendible, Lockable, Authorizable {

	/**
	 * Returns whether this application configuration is deployed.
	 * 
	 * @return true if the application configuration is deployed, false otherwise
	 */
	public boolean isDeployed();

	/**
	 * Returns the parent folder associated with this Application Configuration.
	 * 
	 * @return parent of this Application Configuration
	 */
	public ApplicationConfigurationFolder getParentFolder();

	/**
	 * Returns the active deployment configuration for this ApplicationConfiguration
	 * 
	 * @return active deployment configuration
	 */
	public DeploymentConfiguration getActiveDeploymentConfiguration();

	/**
	 * Returns the application archives for this Application Configuration object
	 * 
	 * @return list of application archives included in this application
	 */
	public List getApplicationArchives();
	
	/**
	 * Returns the uploaded application archives for this Application Configuration object
	 * 
	 * @return list of application archives
	 */
	public List getUploadedApplicationArchives (); 

	/**
	 * Returns the FileContent associated with the application archive identified with the input argument
	 * 
	 * @param applicationArchiveID id of the application archive
	 * @return the FileContent associated with the application archive name
	 */
	public FileContent getApplicationArchiveByID(String applicationArchiveID);

	/**
	 * Returns the description for this application
	 * 
	 * @return description which describes this application artifact
	 */
	public String getDescription();

	/**
	 * Returns the contact for this application
	 * 
	 * @return contact of the application
	 */
	public String getContact();
	
	/**
	 * Returns the active deployment, if one exists.
	 * 
	 * @return active deployment or null if one does not exist. 
	 */
	public Deployment getActiveDeployment();
	
	/**
	 * Returns the active deployment configuration revision, if one exists.
	 * 
	 * @return active deployment configuration revision or null if one does not exist.
	 */
	public DeploymentConfigurationRevision getActiveDeploymentConfigurationRevision();
	
	/**
	 * Returns the list of deployment configuration revisions for the active deployment configuration.
	 * @return list of deployment configuration revisions for the active deployment configuration.
	 */
	public List getDeploymentConfigurationRevisions();
	
	/**
	 * Returns whether the latest deployment configuration revision is deployed with the TIBCO Shared Module.
	 * 
	 * @return true if the latest deployment configuration revision is deployed with the TIBCO Shared Module, false otherwise
	 */
    public boolean isDeployedWithTSM();
    
    /**
     * Returns the full name of this Application Configuration object, including the parent folder path
     * 
     * @return full name of this Application Configuration object
     */
    public String getFullName();
    
    /**
     * Returns the repository instance name of this Application Configuration object excluding the parent folder path
     * 
     * @return repository instance name of this Application Configuration object
     */
    public String getRepoInstanceName();
	
	/**
	 * Returns the deployment name of this application. This doesn't include the parent folder path
	 * and the possible revision number after applied to the specification template
	 * 
	 * @return the deployment name of this application
	 */
	public String getDeploymentName();
    
    /**
     * Returns the full name of this Application Configuration object, including the parent folder path,
     *  the project naming prefix, and optionally the revision number.
     *  
     * @param targetCharSet the target character set
     * @param escapeHandler the escaping convention to apply
     * @param isURI true if the name is being escaped for use in a URI, false if it is being escaped for use
     * in a file name 
     * 
     * @return full name of this Application Configuration object, escaped using the specified escaping convention
     */
    public String getFullName(String targetCharSet, EscapeHandler escapeHandler, boolean isURI);

    /**
     * Clears the cache of the repository instance name.
     */
	public void clearRepoInstanceNameCache(); 
    
    /**
     * Clears the local category cache manually besides on object change event.
     */
    public void clearCache();
    
    /**
     * Returns the 'Start after deploy' attribute of the deployment configuration of this application configuration
     * 
     * @return 'Start after deploy'
	 */
	public boolean getStartAfterDeploy();
    
	/**
	 * Executes the deploy plugins for the application archive and returns a list of entries
	 * representing return items produced by the plugins.
	 * 
	 * @return the deployment plugin return items
	 */
	public List executeEarPlugins (MutableApplicationArchive applicationArchive);
	
	/**
	 * Returns whether the service containers is skipStoppingInstance during upgrading/Undeploying.
	 * 
	 * @return true if the service containers is skipStoppingInstance during upgrading/Undeploying
	 */
	public boolean isSkipStoppingInstanceEnabled();
	
	/**
	 * Return the lastRevisionNumber of the application configuration.
	 * @return the maxDeploymentRevision.
	 */
	public int getMaxDeploymentRevision();
	
	/**
	 * Path to the application as held by this configuration; the form of the path is set by
	 * implementations.
	 */
	public String getPathToApplication();
}
