package com.tibco.pof.admindomain.build;

import com.tibco.archive.build.MutableApplicationArchive;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.FileContent;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.authorization.AuthenticationHandler;
import com.tibco.pof.entity.build.MutableExtendible;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.xml.sax.SAXException;

/**
 * A mutable version of {@link DeploymentConfiguration}.
 * 
 * @see DeploymentConfiguration
 */
public interface MutableDeploymentConfiguration
    extends DeploymentConfiguration, MutableExtendible {

    /**
     * Obtain the application archive.
     * 
     * @return Returns a mutable instance of the <code>ApplicationArchive</code> of the deployment configuration.
     * @see ApplicationArchive
     */
    public MutableApplicationArchive getMutableConfiguredApplicationArchive()
        throws IOException,
            SAXException,
            InstantiationException,
            IllegalAccessException,
            InvocationTargetException,
            XmlAtomicValueCastException;

    /**
     * Set the application archive.
     * 
     * @param applicationArchive The application archive
     * @see ApplicationArchive
     */
    public void setApplicationArchive(FileContent applicationArchive);

    /**
     * Adds the given type to the list of container configurations. This type must be a subtype of
     * <code>ContainerConfiguration</code>
     * 
     * @param type The required container configuration type.
     * @return The new container configuration.
     * @see ContainerConfiguration
     */
    public MutableContainerConfiguration addContainerConfiguration(Class type);

    /**
     * Adds the a new container configuration.
     * 
     * @return The new container configuration.
     * @see ContainerConfiguration
     */
    public MutableContainerConfiguration addContainerConfiguration();

    /**
     * Adds a new container configuration using the provided
     * <code>MutableContainerSoftware</code> instance.
     * 
     * @param containerSoftware An instance of the container software component software.
     * @return The newly added <code>ContainerConfiguration</code>.
     * @see MutableContainerSoftware
     * @see ContainerConfiguration
     */
    public MutableContainerConfiguration addContainerConfiguration(MutableContainerSoftware containerSoftware);

    /**
     * Removes the given container configuration.
     * 
     * @param containerConfiguration The container configuration object instance to remove.
     * @see ContainerConfiguration
     */
    public void removeContainerConfiguration(ContainerConfiguration containerConfiguration);

    /**
     * Obtain a mutable service configuration by ID.
     * 
     * @param id The service configuration ID.
     * @return The service configuration.
     * @see MutableServiceConfiguration
     */
    public MutableServiceConfiguration getMutableServiceConfigurationByID(String id);

    /**
     * Obtain a mutable service configuration by name.
     * 
     * @param name The service configuration name.
     * @return The service configuration.
     * @see MutableServiceConfiguration
     */
    public MutableServiceConfiguration getMutableServiceConfigurationByName(String name);

    /**
     * Obtain a mutable container configuration by ID.
     * 
     * @param id The container configuration ID.
     * @return The container configuration.
     * @see MutableContainerConfiguration
     */
    public MutableContainerConfiguration getMutableContainerConfigurationByID(String id);

    /**
     * Obtain a mutable container configuration by name.
     * 
     * @param name The container configuration name.
     * @return The container configuration.
     * @see MutableContainerConfiguration
     */
    public MutableContainerConfiguration getMutableContainerConfigurationByName(String name);

    /**
     * Adds the given type to the list of service configurations. The added type must be a sub type of the
     * <code>ServiceConfiguration</code>.
     * 
     * @param type The service configuration type.
     * @return the newly added service configuration.
     * @see MutableServiceConfiguration
     */
    public MutableServiceConfiguration addServiceConfiguration(Class type);

    /**
     * Adds a new service configuration.
     * 
     * @return The newly added service configuration.
     * @see MutableServiceConfiguration
     * @see ServiceConfiguration
     */
    public MutableServiceConfiguration addServiceConfiguration();

    /**
     * Removes the given service configuration.
     * 
     * @param serviceConfiguration The <code>ServiceConfiguration</code> to remove.
     * @see ServiceConfiguration
     */
    public void removeServiceConfiguration(ServiceConfiguration serviceConfiguration);

    /**
     * Sets the variables used in this deployment (name/value pairs)
     * 
     * @param variables The variables used in this deployment configuration.
     */
    public void setVariables(HashMap variables);

    /**
     * Sets the description for this deployment configuration.
     * 
     * @param description The description for this deployment configuration.
     */
    @Override
    public void setDescription(String description);

    /**
     * Add an authentication handler.
     * 
     * @param type The type of Authentication Handler
     * @return The Authentication Handler
     * @see AuthenticationHandler
     */
    public AuthenticationHandler addAuthenticationHandler(Class type);

    /**
     * Sets the configured application archive for this deployment configuration.
     * 
     * @param applicationarchive The configured application archive for this deployment configuration.
     */
    public void setConfiguredApplicationArchive(MutableApplicationArchive applicationarchive)
        throws IOException;

    /**
     * When set, ensures this deployment configuration has a unique name.
     */
    void setUniqueName();

    /**
     * Creates a new data file to be used by this deployment configuration.
     * 
     * @param name Name of the data file
     * @param inputStream InputStream to the data file contents
     * @param length Length of the data file
     * @return Data file for this deployment configuration
     */
    FileContent addApplicationDataFile(String name,
                                       InputStream inputStream,
                                       long length);

    /**
     * Removes a data file from this deployment configuration.
     * 
     * @param fileName The name of the data file
     */
    void removeApplicationDataFile(String fileName);

    /**
     * Set the Repository URL for this deployment.
     * 
     * @param URL, the URL of the repository instance to use for this deployment.
     */
    public void setRepoInstanceURL(String URL);

    /**
     * Set whether the symmetric key is enabled
     * 
     * @param enable true of false
     */
    void setSymmetricKeyEnable(boolean enable);
           
    /**
     * Set whether to use Sym key
     * 
     * @param isUsing true if the symmetric key is used
     */
    void setSymmetricKeyUsing(boolean isUsing);


}
