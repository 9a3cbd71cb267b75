package com.tibco.pof.admindomain;

import com.tibco.archive.ApplicationArchive;
import com.tibco.pof.authorization.AuthenticationHandler;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.RequestContext;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.Extendible;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * This interface represents a Configuration that can be deployed to one or more executing
 * Applications.
 */
public interface DeploymentConfiguration extends Entity, Extendible, DeploymentStatus, Authorizable, DeployedStatus {

	/**
	 * The type of the configuration storage model that uses a DAT file.
	 */
	public static final String DAT_TYPE = "DAT";
	
	/**
	 * The type of the configuration storage model that uses VFiles.
	 */
	public static final String VFILE_TYPE = "VFile";

	/**
	 * This method returns an object representation of the archive that was uploaded
	 * to the deployment configuration.
	 */
	public ApplicationArchive getUploadedApplicationArchive() throws IOException, SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException;

	/**
	 * This method returns an object representation of the archive as configured
	 * by this deployment configuration.
	 */
	public ApplicationArchive getConfiguredApplicationArchive() throws IOException, SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException;

	/**
	 * This method returns the application configuration of this deployment configuration.
	 */
	public ApplicationConfiguration getApplicationConfiguration();

	/**
	 * This method retrieves each of the Container Configurations known by this
	 * configuration instance.
	 */
	public List getContainerConfigurations();

	/**
	 * This method retrieves each of the OS Processes defined by this
	 * configuration instance.
	 */
	public List getOSProcessConfigurations();

	/**
	 * This method retrieves a Container Configuration instance by its ID.
	 *
	 * @param id               The ID that was assigned to the Container Configuration.
	 */
	public ContainerConfiguration getContainerConfigurationByID(String id) throws EntityNotFoundException;

	/**
	 * This method retrieves a Container Configuration instance by its name.
	 *
	 * @param name               The name that was assigned to the Container Configuration.
	 */
	public ContainerConfiguration getContainerConfigurationByName(String name) throws EntityNotFoundException;

	/**
	 * This method retrieves each of the service configurations known by this
	 * configuration instance.
	 */
	public List getServiceConfigurations();

	/**
	 * This method retrieves a Service Configuration instance by its name.
	 *
	 * @param name               The name that was assigned to the Service Configuration.
	 */
	public ServiceConfiguration getServiceConfigurationByName(String name) throws EntityNotFoundException;

	/**
	 * This method retrieves a Service Configuration instance by its ID.
	 *
	 * @param id               The ID that was assigned to the Service Configuration.
	 */
	public ServiceConfiguration getServiceConfigurationByID(String id) throws EntityNotFoundException;

	/**
	 * This method gets a map of name-value pairs representing variables.
	 */
	public HashMap getVariables();

	/** 
	 * This method returns the authentication handler plug-in for this application.
	 */
	public AuthenticationHandler getAuthenticationHandler();
	
	/**
	 * This method retrieves an authentication handler that implements the given interface.
	 */
	public AuthenticationHandler getAuthenticationHandler(Class cls);

	/**
	 * This method retrieves the authentication handler for the given RequestContext.
	 */
	public AuthenticationHandler getAuthenticationHandler(RequestContext context);

	/** 
	 * This method returns the machines where Container Configurations
	 * of this configuration are installed.
	 */
	public Collection getMachines();

	/** 
	 * This method retrieves the service container binding instance with the specified id.
	 */
	public ServiceContainerBinding getServiceContainerBindingByID(String id);

	/**
	 * This method returns a list of Valid container softwares for this deployment configuration.
	 */
	public Collection getValidContainerSoftwares() throws IOException, SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException;

	/**
	 * This method lets you know if the deployment configuration can be deployed.
	 */
	public boolean canDeploy();
	
	/**
	 * This method retrieves each of the Container Configurations that is/are valid for
	 * this deployment configuration.
	 */
	public List getDeployableContainerConfigurations();
	
	/**
	 * This method returns this DeploymentConfiguration instance's corresponding deployed
	 * DeploymentConfiguration instance, if any.
	 */
	public DeploymentConfiguration getDeployedDeploymentConfiguration();

	/**
	 * Clears the cached data of this DeploymentConfiguration instance.
	 */
	public void clearCache();
	
	/**
	 * This method retrieves the Container Configurations on the given machine.
	 */
	public List getContainerConfigurationsByMachine(Machine machine);
	
	/**
	 * This method retrieves the server deployment plug-ins of this configuration.
	 */
	public List getServerDeploymentPlugIns();
	
	/**
	 * This method returns a list of all the service container bindings
	 */
	public List getServiceContainerBindings();
	
	/**
	 * Returns a FileContent instance for the configuration's application data file.
	 * @param repoInstanceName The name of the repository instance
	 * @return FileContent instance for the configuration's DAT file
	 */
	public FileContent getApplicationDataFile(String repoInstanceName);
	
	/**
	 * Returns a FileContent instance for the configuration's application data file.
	 * @param repoInstanceName The name of the repository instance
	 * @param suggestedName A name to give to the content in the FileContent interface
	 * @return FileContent instance for the configuration's DAT file
	 */
	public FileContent getApplicationDataFile(String repoInstanceName, String suggestedName);
	
	/**
	 * Returns a boolean indicating that the repo url set
	 */
	public boolean isRepoInstanceURLSet();
	
	/**
	 * Returns a boolean indicating whether the repo instance is local
	 */
	public boolean isSelectedRepoInstanceLocal();
	
	/**
	 * Returns the local DAT file location 
	 */
	public String getLocalDatFileLocation(String datURL);
	
	/**
	 * Returns the local VFile location 
	 */
	public String getLocalVFileLocation(String vfileURL);
	
	/**
	 * Returns the version number of the deployment configuration
	 */
	public String getVersionNumber();
	
	/**
	 * Looks up the repo instance url
	 */
	public String lookupRepoInstanceURL();
	
	/**
	 * Returns the repo instance url
	 */
	public String getRepoInstanceURL();
	
	/**
	 * Determines if the configuration uses a DAT file
	 */
	public boolean deploymentUsesDATFile();
	
	/**
	 * Determines if the configuration uses VFiles
	 */
	public boolean deploymentUsesVFiles();	

	/**
	 * Returns if the Symmetric Key has been enabled
	 */
	public boolean getSymmetricKeyEnable();
	
	/**
	 * Returns the value of the Symmetric key enabled
	 */
	public String getSymmetricKeyEnableValue();
	
	/**
	 * Returns if the Symmetric Key has been used to deploy
	 */
	public boolean getSymmetricKeyUsing();
}
