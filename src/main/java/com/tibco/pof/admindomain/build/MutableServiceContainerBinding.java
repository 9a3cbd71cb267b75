package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceSoftware;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableExtendible;

import java.util.Collection;

/** 
 * A mutable version of {@link ServiceContainerBinding}
 * @see ServiceContainerBinding
 */
public interface MutableServiceContainerBinding
        extends ServiceContainerBinding, MutableEntity, MutableExtendible {

    /**
     * Sets the OS Process associated with this service engine binding.
     * @param osProcess The OS Process instance.
     * @see OSProcess
     */
    public void setOSProcess(OSProcess osProcess);

    /**
     * Sets the weight of this binding.
     * @param weight The weight of this binding.
     */
    public void setWeight(int weight);

    /**
     * The service software associated with this binding.
     * @param serviceSoftware The ServiceSoftware instance.
     * @see ServiceSoftware
     */
    public void setServiceSoftware(ServiceSoftware serviceSoftware);

    /**
     * Apply a new name to this service engine binding based on the unique names provided.
     * @param names Collection of names. These names will be used to prevent the usage of duplicate names.
     */
    public void setUniqueName(Collection names);

    /**
     * Set the name of the last service container binding this binding was deployed as.
     * @param lastSCBName The last service container binding's name.
     */
    public void setLastDeployedName(String lastSCBName);

    /**
     * Sets the list of arguments that will be used when running this ServiceContainerBinding.
     * @param args The list of arguments.
     */
    public void setProcessArguments(String args);

    /**
     * Sets the list of JAR files and directories appended to the Java class path.
     * @param classPath List of JAR files and directories appended to the Java class path.
     */
    public void setAppendToClassPath(String classPath);

    /**
     * Sets the list of JAR files and directories prepended to the Java class path.
     * @param classPath List of JAR files and directories prepended to the Java class path.
     */
    public void setPrependToClassPath(String classPath);

    /**
     * Enable a trace file for this service engine binding.
     * @param enableTraceFile True if a trace file will be used by the ServiceContainerBinding. False if no trace file will be used.
     */
    public void setTraceFileEnabled(boolean enableTraceFile);

    /**
     * Sets the initial number of threads within this ServiceContainerBinding.
     * @param numberOfThreads The number of initial threads.
     */
    public void setThreadCount(int numberOfThreads);

    /**
     * Sets whether this ServiceContainerBinding should be marked for deletion on the next revision.
     * This property should be set to true if the ServiceContainerBinding should be removed on the next deployment.
     * @param markForDeletionOnNextRevision True if this ServiceContainerBinding should be marked for deletion on the next revision.
     */
    public void markForDeletion(boolean markForDeletionOnNextRevision);

    /**
     * Sets whether this binding is redeployed on the next deployment even if nothing in it
     * changed. This is separate from markForDeletion: a binding can be forced to redeploy without
     * being removed.
     */
    public void setForceRedeployment(boolean forceRedeploy);
}
