package com.tibco.pof.admindomain;

import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.template.escape.EscapeHandler;

import java.util.List;

/**
 * A folder is used to organize application configurations into the OSD model.
 *
 */
public interface ApplicationConfigurationFolder extends Lockable, Authorizable {

	/**
	 * Gets the parent folder to this application configuration
	 * 
	 * @see ApplicationConfigurationFolder
	 * 
	 * @return parent folder, or null for root folder
	 */
	public ApplicationConfigurationFolder getParentFolder();

	/**
	 * Returns the list of child folders contained within this folder
	 * 
	 * @return list of Child Folders
	 */
	public List getChildFolders();

	/**
	 * Returns the child folder associated with a specific name
	 * 
	 * @param name
	 *            name of child folder
	 * @return child folder, if one exists with the name
	 */
	public ApplicationConfigurationFolder getChildFolderByName(String name);

	/**
	 * Returns all children application configurations that are located within this folder
	 * 
	 * @return List of Application Configuration objects
	 */
	public List getApplicationConfigurations();

	/**
	 * Returns the Application Configuration object attached to this folder corresponding to a given name.
	 * 
	 * @param name
	 *            name of application configuration
	 * @return child application configuration with the desired name, or null if one does not exist.
	 */
	public ApplicationConfiguration getApplicationConfigurationByName(String name);

	/**
	 * Returns the description for this folder, describing the artifacts included in the folder.
	 * 
	 * @return description of this folder
	 */
	public String getDescription();

	/**
	 * Returns the contact for this folder
	 * 
	 * @return contact for the folder
	 */
	public String getContact();
	
	/**
	 * Returns the full name of this folder, including parent folder path.
	 * 
	 * @return full name of the folder
	 */
	public String getFullName();
    
    /**
	 * Returns the full name of this folder, including the parent folder
	 * path. The project naming prefix is NOT included in the full name.
	 * 
	 * @param targetCharSet
	 *            the target character set
	 * @param escapeHandler
	 *            the escape handler
	 * @param isURI
	 *            true if escaping for a URI value, false if escpaing for a file
	 *            name
	 */
    public String getFullName (String targetCharSet, EscapeHandler escapeHandler, boolean isURI);   
}
