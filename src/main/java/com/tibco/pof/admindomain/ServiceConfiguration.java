package com.tibco.pof.admindomain;

import com.tibco.archive.ServiceArchive;
import com.tibco.pof.admindomain.monitor.MonitorConfiguration;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.Extendible;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.ws.wsdl.WsPort;
import com.tibco.xml.ws.wsdl.WsService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

/**
 * This interface represents a Service that is configured as part of a Deployment
 * Configuration.
 */
public interface ServiceConfiguration extends Entity, Extendible, DeploymentStatus, DeployedStatus {
	/**
	 * This method returns a list of all of the Beans that are associated with this
	 * Service Configuration.
	 */
	public List getBeans();

	/**
	 * This method determines whether a service configuration is fault tolerant.
	 */
	public boolean getIsFT();

	/**
	 * This method determines whether fault tolerance is enabled for
	 * this service configuration.
	 */
	public boolean getIsFTEnabled();
	
	/**
	 * This method retrieves the "type" attribute of this Service Configuration.
	 */
	public String getType();

	/**
	 * This method retrieves the "configuration" attribute of the this Service
	 * Configuration.
	 */
	public String getConfiguration();

	/**
	 * This method retrieves the "reset count" attribute of this Service
	 * Configuration
	 */
	public int getResetCount();

	/**
	 * This method retrieves the "reset interval" attribute of this Service	
	 * Configuration
	 */
	public int getResetInterval();

	/** 
	 * This method retrieves the rulebase of this service configuration.
	 */
	public String getRulebase();

	/**
	 * This method retrieves the Deployment Configuration instance that this
	 * Service Configuration belongs to.
	 */
	public DeploymentConfiguration getDeploymentConfiguration();

	/**
	 * This method retrieves a list of the product instances that this service
	 * configuration depends on.
	 */
	public List getProducts();
	
	/**
	 * Returns the bindings of this service to container configurations.
	 */
	public Collection getServiceContainerBindings();
	
	/**
	 * Throws EntityNotFoundException when no binding has this name, rather than returning null.
	 */
	public ServiceContainerBinding getServiceContainerBindingByName(String name) throws EntityNotFoundException;
	
	/**
	 * Throws EntityNotFoundException when no binding has this id, rather than returning null.
	 */
	public ServiceContainerBinding getServiceContainerBindingByID(String id) throws EntityNotFoundException;
	
	/**
     * Returns the name of the service to show in user messages, in the desired locale.
     */
    public String getDisplayName(Locale locale);

	/**
	 * This method returns the FaultToleranceConfig for this service.
	 */
	public FaultToleranceConfig getFaultToleranceConfig();
	
	/**
	 * This method returns an object representation of the archive that was
	 * uploaded to the service configuration.
	 */
	public ServiceArchive getUploadedServiceArchive() throws IOException, SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException;
	
	
	/**
	 * This method returns an object representation of the archive as configured
	 * by this service configuration.
	 */
	public ServiceArchive getConfiguredServiceArchive() throws IOException, SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException;


	/**
	 * This method retrieves the application info of this service configuration.
	 */
	public String getApplicationInfo();
	
	/**
	 * This method returns a list of valid container softwares for this service configuration.
	 */
	public List getValidContainerSoftwares() throws IOException, SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException;
	
	/**
	 * This method returns a list of valid container configurations for this service configuration to bind to.
	 */
	public List getValidContainerConfigurationsToBindTo() throws IOException, SAXException, InstantiationException, IllegalAccessException, InvocationTargetException, XmlAtomicValueCastException;

	/**
	 * This method lets us know whether or not the service configuration supports
	 * fault tolerance.
	 */
	public boolean supportsFaultTolerance();
	
	/**
	 * This method lets us know whether or not the service configuration is enabled.
	 */
	public boolean isEnabled();
	
	/**
	 * This method retrieves each of the ContainerConfigurations that is/are valid for
	 * this service configuration.
	 */
	public List getDeployableContainerConfigurations();
	
	/**
	 * This method returns this ServiceConfiguration instance's corresponding deployed
	 * ServiceConfiguration instance, if any.
	 */
	public ServiceConfiguration getDeployedServiceConfiguration();
	
    /**
     * Return the web service entry that a caller of this service uses
     * for the given binding.
     */
    public WsService getWsServiceForCaller(ServiceContainerBinding binding);
	
	/**
     * Return the web service entry that the engine uses for the given binding.
     */
	public WsService getWsServiceForEngine(ServiceContainerBinding binding);

	/**
	 * Return the port entry with the given name that a caller uses
	 * for the given binding.
	 */
	public WsPort getWsPortForCaller(ServiceContainerBinding binding, String name);
	
	/**
	 * Return the concrete WSDL for the engine.
	 */
	public InputStream getConcreteWsdlForEngine() throws IOException;
	
	/**
	 * This method returns the Monitor Configuration attached to this service configuration.
	 */
	public MonitorConfiguration getMonitorConfiguration();

	/**
	 * This method lets us know if a configuration change affects all service container bindings
	 */
	public boolean doesConfigurationChangeAffectAllBindings();

	/**
	 * This method returns the ServiceRuntimeConfiguration
	 */
	public ServiceRuntimeConfiguration getServiceRuntimeConfiguration();

	/**
	 * This method returns the domain OS processes that are valid for the given container software
	 */
	public List getValidDomainOSProcess(ContainerSoftware containerSoftware);
}
