package com.tibco.pof.admindomain;

import com.tibco.archive.helpers.ComponentSoftwareReference;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.Extendible;

import java.util.List;

/**
 * All of the software associated with a package must have a supertype of
 * "ComponentSoftware". These objects all have an application independent unique
 * name that defines the type of software that is associated with the object.
 * 
 * 
 * 
 */
public interface ComponentSoftware extends Entity, Extendible, Comparable {

	/**
	 * Returns the feature associated with the software.
	 * 
	 * @see com.tibco.pof.admindomain.Feature
	 * 
	 * @return feature associated with the software.
	 */
	public Feature getFeature();

	/**
	 * Get the file contents.
	 * 
	 * @return List containing all the FileContent s .
	 * @see com.tibco.pof.admindomain.FileContent
	 */
	public List getFileContents();

	/**
	 * Returns the Version Number for this Component Software object.
	 * <p>
	 * Returns the Version Number for this Component Software object.
	 * 
	 * @return Version Number for this Component Software object.
	 */
	public long getVersionNumber();

	/**
	 * Returns the Maintenance Version for this Component Software object.
	 * 
	 * <p>
	 * Returns the Maintenance Version for this Component Software object.
	 * 
	 * @return Maintenance Version for this Component Software object.
	 */
	public String getMaintenanceVersion();

	/**
	 * Get the complete version of the component software in the format
	 * major.minor.maintenance.
	 * <p>
	 * Get the complete version of the component software in the format
	 * major.minor.maintenance.
	 * 
	 * @return Returns the complete version of the component software in the
	 *         format major.minor.maintenance.
	 */
	public String getVersion();

	/**
	 * Returns the major release number of the component software.
	 * 
	 * @return major
	 */
	public int getMajorVersion();

	/**
	 * Returns the minor release number of the component software.
	 * 
	 * @return minor
	 */
	public int getMinorVersion();
	
	/**
     * Returns the full version of this component software in the format 
     * <code>major.minor.maintenance.versionNumber</code> 
     * 
     * @return full version in the format <code>major.minor.maintenance.versionNumber</code>
     */
    public String getFullVersion();

	/**
	 * Returns the keyword list that is associated with the software.
	 * 
	 * @return keywords
	 */
	public List getKeywords();

	/**
	 * Checks whether this component software instance matches passed in component
	 * software reference.
	 * 
	 * @param componentSoftwareReference
	 *            the componentSoftwareReference that this component software was
	 *            obtained from.
	 * @return whether the component software matches the reference
	 */
	public boolean matches(ComponentSoftwareReference componentSoftwareReference);
	
	/**
	 * Get the mimimum required version that the configuration version number must
	 * match.
	 * <p>
	 * Get the minimum required version that the configuration version number must
	 * match.
	 * 
	 * @return Returns the minimum required version that the configuration version
	 *         number must match.
	 */
	public long getMimimumConfigVersionNumber();
}
