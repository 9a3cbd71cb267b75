package com.tibco.pof.admindomain.build;

import COM.TIBCO.hawk.jshma.plugin.HawkConsoleBase;
import COM.TIBCO.hawk.jshma.plugin.HawkConsoleException;
import COM.TIBCO.hawk.talon.MicroAgentException;

import com.tibco.archive.ApplicationArchive;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.build.MutableExtendible;
import com.tibco.util.plugin.PluginException;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.xml.sax.SAXException;

/**
 * A mutable application configuration. 
 * See the domain classes for details.
 */
public interface MutableApplicationConfiguration extends ApplicationConfiguration, MutableExtendible 
{
	
	/**
	 * Retrieves the current active deployment configuration for this application configuration. 
	 * @return the current active deployment configuration for this application configuration. 
	 */
	public MutableDeploymentConfiguration getMutableActiveDeploymentConfiguration();
	
	/**
	 * Retrieves the current active deployment for this application configuration. 
	 * @return the current active deployment for this application configuration.  
	 */
	public MutableDeployment getMutableActiveDeployment();
	
	/**
	 * Adds a new application archive to this application configuration.
	 * @param applicationArchive the application archive to add. 
	 * @return  the application archive that is added.
	 * @exception IOException if an I/O error occurs.
	 * @exception SAXException if a parsing error occurs.
	 * @exception InstantiationException if there is an error constructing an instance of an XML binding class.
	 * @exception IllegalAccessException if there is an error constructing an instance of an XML binding class.
	 * @exception InvocationTargetException if there is an error constructing an instance of an XML binding class.
	 * @exception XmlAtomicValueCastException if there is an error while accessing the XML contents of the PAR file.
	 */
	public MutableFileContent addUploadedApplicationArchive( InputStream applicationArchive ) 
	throws IOException,
	SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, 
	com.tibco.xml.data.primitive.XmlAtomicValueCastException;
	
	/**
	 * Adds a new application archive to this application configuration.
	 * @param applicationArchive the XML representation of the application archive to add. 
	 * @exception IOException if an I/O error occurs.
	 * @exception SAXException if a parsing error occurs.
	 * @exception InstantiationException if there is an error constructing an instance of an XML binding class.
	 * @exception IllegalAccessException if there is an error constructing an instance of an XML binding class.
	 * @exception InvocationTargetException if there is an error constructing an instance of an XML binding class.
	 * @exception com.tibco.xml.data.primitive.XmlAtomicValueCastException if there is an error while accessing the XML contents of the PAR file.
	 */
	public void addUploadedApplicationArchive( ApplicationArchive applicationArchive ) throws IOException,
	SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, com.tibco.xml.data.primitive.XmlAtomicValueCastException;
	
	/**
	 * Adds a new application archive to this application configuration.
	 * @param applicationArchive the XML representation of the application archive to add.
	 * @param applicationArchiveContent the PAR file containing the contents of the application archive to add. 
	 * @exception IOException if an I/O error occurs.
	 * @exception SAXException if a parsing error occurs.
	 * @exception InstantiationException if there is an error constructing an instance of an XML binding class.
	 * @exception IllegalAccessException if there is an error constructing an instance of an XML binding class.
	 * @exception InvocationTargetException if there is an error constructing an instance of an XML binding class.
	 * @exception com.tibco.xml.data.primitive.XmlAtomicValueCastException if there is an error while accessing the XML contents of the PAR file.
	 * @exception com.tibco.objectrepo.ObjectRepoException if an error occurs while saving the PAR file. 
	 * @exception PluginException If a Plugin error occurred
	 */
	public void addUploadedApplicationArchive( ApplicationArchive applicationArchive, InputStream applicationArchiveContent )
	throws IOException, SAXException, InstantiationException, 
	IllegalAccessException, InvocationTargetException, com.tibco.xml.data.primitive.XmlAtomicValueCastException, 
	com.tibco.objectrepo.ObjectRepoException, PluginException;
	
	/**
	 * Retrieves the registered application archive that matches the given identifier. 
     * @param id the application archive identifier.
     * @return the registered application archive with the given identifier.
	 */
	public MutableFileContent getMutableApplicationArchiveByID(String id);
	
	/**
	 * Sets a description for this registered application configuration. 
     * @param description
	 */
	@Override
	public void setDescription(String description);

	/**
	 * Sets a contact for this registered application configuration. 
     * @param contact
	 */
	public void setContact(String contact);

	/**
	 * Retrieves the mutable deployment configuration revision that matches the given identifier. 
     * @param id the deployment configuration revision identifier.
     * @return the mutable deployment configuration revision with the given identifier.
	 */
	public MutableDeploymentConfigurationRevision getMutableDeploymentConfigurationRevisionByID( String id );
	
	/**
	 * Adds a deployment configuration revision to this application configuration. 
     * @param name This specifies the name to be given to the revision.
     * @return the deployment configuration.
	 */
	public MutableDeploymentConfigurationRevision addDeploymentConfigurationRevision( String name );
	
	/**
	 * Deploys the given revision of a deployment configuration.
	 * 
	 * @param name deploy configuration name
	 * @param revision the revision number
	 */
	public void deploy(String name, int revision) throws EntityInvalidSyntaxException;
	
	/**
	 * Deploys the latest revision of a deployment configuration.
	 * 
	 * @param name
	 * @throws EntityInvalidSyntaxException
	 */
	public void deploy(String name) throws EntityInvalidSyntaxException;
	
	/**
	 * Undeploys the given revision of this application configuration.
	 * @param revision This specifies the revision of the configuration. 
	 */
	public void undeploy( int revision );
		
	/**
	 * No-argument undeploy; the revision overload takes an explicit revision instead.
	 */
	public void undeploy();

	/**
	 * Deploys the given revision of a deployment configuration and notifies the
	 * given Hawk console instance.
	 * 
	 * @param name deploy configuration name
	 * @param revision the revision number
	 * @param console Hawk console instance
	 */
	public void deploy(String name, int revision, HawkConsoleBase console)
			throws EntityInvalidSyntaxException, MicroAgentException,
			HawkConsoleException;

	/**
	 * Deploys the latest revision of a deployment configuration and notifies
	 * the given Hawk console instance.
	 * 
	 * @param name
	 * @param console Hawk console instance
	 * @throws EntityInvalidSyntaxException
	 * @throws MicroAgentException
	 * @throws HawkConsoleException
	 */
	public void deploy(String name, HawkConsoleBase console)
			throws EntityInvalidSyntaxException, MicroAgentException,
			HawkConsoleException;

	/**
	 * Undeploy the deployment revision and notify the specific Hawk console
	 * instance
	 * 
	 * @param revision
	 * @param console Hawk console instance
	 * @exception EntityInvalidSyntaxException
	 * @exception MicroAgentException
	 * @exception HawkConsoleException
	 */
	public void undeploy(int revision, HawkConsoleBase console)
			throws EntityInvalidSyntaxException, MicroAgentException,
			HawkConsoleException;

	/**
	 * Undeploy this application configuration and notify the specific Hawk
	 * console instance.
	 * 
	 * @param console Hawk console instance
	 * @exception EntityInvalidSyntaxException
	 * @exception MicroAgentException
	 * @exception HawkConsoleException
	 */
	public void undeploy(HawkConsoleBase console)
			throws EntityInvalidSyntaxException, MicroAgentException,
			HawkConsoleException;

	/**
	 * Removes the given machine from this application configuration.
	 */
	public void removeMachine(Machine machine);
	
	/**
	 * Removes a product from this application configuration. 
	 */
	public void removeProduct(Product product);
	
	/**
	 * Sets whether to start after deployment. 
	 */
	public void setStartAfterDeploy(boolean startAfterDeploy);
	
	/**
	 * Sets the default repository instance name from the given application archive. 
	 */
	public void setDefaultRepoInstanceName(ApplicationArchive applicationArchive);
	
	/** 
	 * Sets whether stopping the instance is skipped. 
	 */
	public void setSkipStoppingInstance(boolean skipStoppingInstance);

	/**
	 * Sets the maximum number of retained deployment revisions.
	 */
	public void setMaxDeploymentRevision(int newMax);
	
	/**
	 * Removes old deployment revisions.
	 */
	public void truncateDeploymentRevision();

}
