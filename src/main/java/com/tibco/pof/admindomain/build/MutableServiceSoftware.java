package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.ServiceSoftware;
import com.tibco.pof.administrator.model.AdministratorPlugInFile;

/** 
 * A mutable version of {@link ServiceSoftware}
 * @see ServiceSoftware
 */
public interface MutableServiceSoftware extends ServiceSoftware, MutableComponentSoftware {
    
    /**
     * Set service runtime plug-in.
     * 
     * @param serviceRuntimeClass A class that implements ServiceRuntime
     * 
     * @see ServiceRuntime
     */
    public void setServiceRuntime(Class serviceRuntimeClass);
    
    /**
     * Set the Designer resource type.
     * 
     * @param resourceType The resource type name.
     * @see ServiceSoftware
     */
    public void setDesignerResourceType(String resourceType);

    /**
     * Sets fully qualified Java class name of client plug-in that provides actions when creating a new service container binding.
     * @param className Fully qualified Java class name of client plug-in that provides actions when creating a new service container binding.
     * @see ServiceSoftware
     */
    public void setClientDeployActionsPlugInClassName(String className);

    /**
     * Sets Java class name of client plug-in that provides actions when removing a service container binding.
     * @param className Java class name of client plug-in that provides actions when deleting a service container binding.
     * @see ServiceSoftware
     */
    public void setClientUndeployActionsPlugInClassName(String className);

    /**
     * Sets Java class name of client plug-in that is to be invoked by the service container binding during redeployment.
     * @param className Java class name of client plug-in that is to be invoked by the service container binding during redeployment.
     * @see ServiceSoftware
     */
    public void setClientDeployPlugInClassName(String className);

    /**
     * Sets Java class name of the client plug-in that is to be invoked by the service container binding on undeployment.
     * @param className Java class name of client plug-in that is to be invoked by the service container binding on undeployment.
     * @see ServiceSoftware
     */
    public void setClientUndeployPlugInClassName(String className);

    /**
     * Sets the administrator plug-in file.
     * @param administratorPluginFile AdministratorPlugInFile
     * @see AdministratorPlugInFile
     */
    public void setAdministratorPluginFile(AdministratorPlugInFile administratorPluginFile);
}
