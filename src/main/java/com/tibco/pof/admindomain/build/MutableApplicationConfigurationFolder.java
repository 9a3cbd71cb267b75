package com.tibco.pof.admindomain.build;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.pof.admindomain.ApplicationConfigurationFolder;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.util.plugin.PluginException;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.xml.sax.SAXException;

/**
 * A mutable application configuration folder. 
 * See the domain classes for details.
 */
public interface MutableApplicationConfigurationFolder extends MutableEntity, ApplicationConfigurationFolder 
{

	/**
	 * Creates a child folder using the given folder implementation class.
	 */
	public MutableApplicationConfigurationFolder addChildFolder(Class folderClass, String name);
	/**
	 * Creates a child folder with the default folder class.
	 */
	public MutableApplicationConfigurationFolder addChildFolder(String name);

	/**
	 * Adds a child folder to this container.
	 * @param childFolder 
	 */
	public void addChildFolder(MutableApplicationConfigurationFolder childFolder);

	/**
	 * Removes the named entity. 
     */
	public void removeChildFolder(MutableApplicationConfigurationFolder childFolder);

	/**
	 * Retrieves the named mutable entity.
	 * @param name The name of the sub-container.
     * @return the named entity.
	 */
	public MutableApplicationConfigurationFolder getMutableChildFolderByName(String name);
	
	/**
	 * Adds a new application configuration to this folder. 
	 * @param name The name that is initially assigned to the application configuration. 
	 * @param initialDescription The initial description for the application configuration.
     * @return the application configuration that is added.
	 * @exception InstantiationException if the application configuration cannot be instantiated.
	 * @exception IllegalAccessException if the application configuration cannot be instantiated.
	 */
	public MutableApplicationConfiguration addApplicationConfiguration( String name, String initialDescription )
	throws IllegalAccessException, InstantiationException;
	
	/**
	 * Same as the two-argument form, with no initial description.
	 */
	public MutableApplicationConfiguration addApplicationConfiguration( String name ) 
	throws IllegalAccessException, InstantiationException;
	
	/**
	 * Adds a new application configuration to this folder that is uploaded from an existing file. 
	 * @param initialDescription The initial description for the application configuration.
	 * @param applicationArchive the application archive to add. 
     * @return the application configuration that is added.
	 * @exception InstantiationException if there is an error constructing an instance of an XML binding class.
	 * @exception IllegalAccessException if there is an error constructing an instance of an XML binding class.
	 * @exception IOException if an I/O error occurs.
	 * @exception SAXException if a parsing error occurs.
	 * @exception InvocationTargetException if there is an error constructing an instance of an XML binding class.
	 * @exception com.tibco.objectrepo.ObjectRepoException if an error occurs while saving the PAR file. 
	 * @exception PluginException if a plug-in exception occurs.
	 * @exception com.tibco.xml.data.primitive.XmlAtomicValueCastException if there is an error while accessing the XML contents of the PAR file.
	 * @exception Exception if any other exception occurs.
	 */
	public MutableApplicationConfiguration addApplicationConfiguration( String initialDescription, InputStream applicationArchive) 
	throws InstantiationException, IllegalAccessException, IOException, SAXException, 
	InvocationTargetException, com.tibco.objectrepo.ObjectRepoException, PluginException, 
	com.tibco.xml.data.primitive.XmlAtomicValueCastException, Exception;
	
	/**
	 * Attaches an application configuration that already exists, instead of creating a new one.
	 */
	public void addApplicationConfiguration(MutableApplicationConfiguration applicationConfiguration);
	/**
	 * Detaches the given application configuration from this folder.
	 */
	public void removeApplicationConfiguration(MutableApplicationConfiguration applicationConfiguration);
	/**
	 * Looks an application configuration in this folder up by name.
	 */
	public MutableApplicationConfiguration getMutableApplicationConfigurationByName(String name);

	/**
	 * Sets a description for this registered application configuration folder. 
     * @param description
	 */
	@Override
	public void setDescription(String description);

	/**
	 * Sets a contact for this registered application configuration folder. 
     * @param contact
	 */
	public void setContact(String contact);
	
	/**
	 * Trims the deployment revisions of the given configuration.
	 * MutableApplicationConfiguration.truncateDeploymentRevision does the same for itself.
	 */
	public void truncateDeploymentRevision(MutableApplicationConfiguration mconfig);


}
