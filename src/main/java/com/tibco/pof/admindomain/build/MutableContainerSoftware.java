package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.admindomain.DomainOSProcess;
import com.tibco.pof.admindomain.ServiceSoftware;
import com.tibco.pof.admindomain.TransportSoftware;
import com.tibco.pof.administrator.model.AdministratorPlugInFile;

/**
 * A mutable container software.
 * See the class documentation for details.
 */
public interface MutableContainerSoftware extends MutableComponentSoftware, ContainerSoftware 
{
	
    /**
     * Sets the operating system process information for the container. 
     * @param process The operating system specification of the container process.
     */
	public void setProcess( String process );

    /**
     * Sets it this container is a java application.
     * @param isJava Indicates whether this container is a java application.
     */
	public void setIsJava( boolean isJava );

    /**
     * Sets the class which represents the runtime engine in the container.
     * @param containerRuntimeClass the class that represents the runtime engine in the container.
    */
	public void setContainerRuntime( Class containerRuntimeClass );
		
	/**
	 * Adds a service to this container software.
	 * @param serviceSoftware Service software that runs on this container.
	 */
	public void addServiceSoftware( ServiceSoftware serviceSoftware);
	
	/**
	 * Counterpart of addServiceSoftware.
	 */
	public void removeServiceSoftware( ServiceSoftware serviceSoftware );
	
	/**
	 * Adds a transport to this container software.
	 * @param transportSoftware Transport on which this container runs.
	 */
	public void addTransportSoftware( TransportSoftware transportSoftware);
	/**
	 * Counterpart of addTransportSoftware.
	 */
	public void removeTransportSoftware( TransportSoftware transportSoftware );
	
	/**
	 * Sets a path to the operating system process information for the container. 
	 * @param pathToProcess a path to the java application, if applicable.
	 */
	public void setPathToProcess(String pathToProcess);
	
	// Plug-in actions
	public void setClientDeployActionsPlugInClassName(String className);
	/**
	 * Read back through the getters of the same name on ServiceSoftware.
	 */
	public void setClientUndeployActionsPlugInClassName(String className);

	// Client piece of the deployment plug-in
	public void setClientDeployPlugInClassName(String className);
	/**
	 * Pairs with setClientDeployPlugInClassName.
	 */
	public void setClientUndeployPlugInClassName(String className);
	
	/**
	 * Flag for whether only one binding from the same service is allowed in this container.
	 */
	public void setSupportsSingleBindingFromSameService(boolean supportsSingleBindingFromSameService );
	/**
	 * Flag for whether this container can hold more than one binding.
	 */
	public void setSupportsMultipleBindings(boolean supportsMultipleBindings );
	/**
	 * Flag for whether the container can be deployed with no bindings.
	 */
	public void setSupportsEmptyContainer(boolean supportsEmptyContainer);
	/**
	 * Application server directory used by this container software.
	 */
	public void setAppServerDirectory(String appServerDirectory);
	
	/**
	 * Indicates if this container supports management of domain OS processes.
	 */
	public void setIsDomainOSProcessSupported(boolean isDomainOSProcessSupported);
	
	/**
	 * Adds a domain OS process to the container software.
	 */
	public MutableDomainOSProcess addDomainOSProcess(String domainProcessType);
	
	/**
	 * Sets the administrator plug-in file used for this container software.
	 * 
	 * @param plugInFile the administrator plug-in file.
	 */
	public void setAdministratorPluginFile(AdministratorPlugInFile plugInFile);
	
	/**
	 * Sets whether remote management is supported.
	 * @param isRemoteMgmtSupported
	 */
	public void setIsRemoteMgmtSupported(boolean isRemoteMgmtSupported);

	/**
	 * Add the runtime configuration associated with this container.
	 * @param domainOSProcess a domain OS process being configured 
	 * @return a mutable domain OS process runtime configuration.
	 */
    public MutableDomainOSProcessRuntimeConfiguration addDomainOSProcessRuntimeConfiguration( DomainOSProcess domainOSProcess );
}
