package com.tibco.pof.admindomain;

import java.util.List;

/**
 * Software for a single service, plugged into a container software.
 * See the class documentation for details.
 */
public interface ServiceSoftware extends ComponentSoftware 
{
	
	/**
	 * Name constant for the FormRunner service software, so callers can compare against one shared
	 * value.
	 */
	public static final String SERVICE_SOFTWARE_NAME_FORM_RUNNER = "FormRunner";
	
    /**
     * This class name should extend com.tibco.pof.admindomain.impl.rt.ServiceRuntime.
     * This API is needed if this is a service container software
     * @return the class name used to support the deployment of this service.
     */
	public String getServiceRuntimeClassName();

	/**
	 * Service container bindings taken from the deployment configurations that use this software,
	 * as a raw List.
	 */
	public List getServiceContainerBindingsFromDeploymentConfigurations();
	
	/**
	 * Resource type that designer tooling associates with this software.
	 */
	public String getDesignerResourceType();
	
	// Plug-in actions
	public String getClientDeployActionsPlugInClassName();
	/**
	 * Class name of the client-side plug-in that runs undeploy actions; the setters are on
	 * MutableContainerSoftware.
	 */
	public String getClientUndeployActionsPlugInClassName();

	// Client piece of the deployment plug-in
	public String getClientDeployPlugInClassName();
	/**
	 * Class name of the client-side undeploy plug-in; it pairs with
	 * getClientDeployPlugInClassName.
	 */
	public String getClientUndeployPlugInClassName();
	
	
	/**
	 * Gets a client-side actions plug-in for a container binding belonging to this software.
	 * @param serviceContainerBinding Service container binding for which we need a plug-in
	 * @param action The action being looked for
	 * @return An actions plug-in matching the binding and the action provided
	 * @throws ClassNotFoundException A plug-in class cannot be found
	 * @throws InstantiationException A plug-in cannot be instantiated
	 * @throws IllegalAccessException Access is not allowed to a plug-in
	 */
	public ActionsPlugIn getActionsPlugIn(ServiceContainerBinding serviceContainerBinding, String action) throws ClassNotFoundException, InstantiationException, IllegalAccessException;
	
	/**
	 * Gets a client-side deployment plug-in for a SCB of this software
	 * @param serviceContainerBinding	The SCB for which we need a deployment plug-in
	 * @param action	The action being looked for
	 * @return	A deployment plug-in matching the binding and the action provided
	 * @throws ClassNotFoundException A plug-in class cannot be found
	 * @throws InstantiationException A plug-in cannot be instantiated
	 * @throws IllegalAccessException Access is not allowed to a plug-in
	 */
	public ServiceContainerBindingDeploymentPlugIn getDeploymentPlugIn(ServiceContainerBinding serviceContainerBinding, String action) throws ClassNotFoundException, InstantiationException, IllegalAccessException;

	/**
	 * Returns the "extended software name" for the service software.
	 */
	public String getExtendedName();
}
