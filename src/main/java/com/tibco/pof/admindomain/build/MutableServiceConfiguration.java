package com.tibco.pof.admindomain.build;

import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.pof.admindomain.DeploymentStatus;
import com.tibco.pof.admindomain.FaultToleranceConfig;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceSoftware;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableExtendible;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.xml.sax.SAXException;

/** 
 * A mutable version of {@link ServiceConfiguration}
 * @see ServiceConfiguration
 */
public interface MutableServiceConfiguration
    extends MutableEntity, MutableExtendible, DeploymentStatus, ServiceConfiguration {

    /**
     * Sets whether this is a fault tolerant service or not.
     * @param isFT True if the service is a fault tolerant service.
     */
    public void setIsFT(boolean isFT);

    /**
     * Sets the service type.
     * @param type The service type.
     */
    public void setType(String type);

    /**
     * Sets the reset count.
     * @param resetCount The reset count.
     */
    public void setResetCount(int resetCount);

    /**
     * Sets the reset interval.
     * @param resetInterval The reset interval.
     */
    public void setResetInterval(int resetInterval);

    /**
     * Sets the rulebase.
     * @param rulebase The rulebase.
     */
    public void setRulebase(String rulebase);

    /**
     * Adds the given type to the list of service engine bindings.
     * @param type The service engine binding type.
     * @return The newly added service engine binding.
     */
    public MutableServiceContainerBinding addServiceContainerBinding(Class type);

    /**
     * Adds a new ServiceContainerBinding instance to the service engine bindings list.
     * @return The newly added ServiceContainerBinding.
     */
    public MutableServiceContainerBinding addServiceContainerBinding();

    /**
     * Adds a new instance to the service engine bindings list.
     * @param osProcess The OS process.
     * @return The new wrapped <code>MutableServiceContainerBinding</code>.
     * @see OSProcess
     * @see ServiceContainerBinding
     */
    public MutableServiceContainerBinding addServiceContainerBinding(OSProcess osProcess);

    /**
     * Add a new instance to the service engine bindings list.
     * @param osProcess The <code>OSProcess</code> instance reference.
     * @param serviceSoftware The <code>ServiceSoftware</code> instance reference.
     * @return The new <code>MutableServiceContainerBinding</code>.
     * @see OSProcess
     * @see ServiceSoftware
     * @see ServiceContainerBinding
     */
    public MutableServiceContainerBinding addServiceContainerBinding(OSProcess osProcess,
                                                                     ServiceSoftware serviceSoftware);

    /**
     * Obtain the service engine binding instance based on the service engine binding's name.
     * @param name The name of the service engine binding instance to be returned.
     * @return The service engine binding associated with the given name.
     * @see ServiceContainerBinding
     * @throws EntityNotFoundException
     */
    @Override
    public ServiceContainerBinding getServiceContainerBindingByName(String name) throws EntityNotFoundException;

    /**
     * Removes the given service engine binding instance.
     * @param serviceContainerBinding The service engine binding instance to remove.
     * @see ServiceContainerBinding
     */
    public void removeServiceContainerBinding(ServiceContainerBinding serviceContainerBinding);

    /**
     * Adds the given type to the list of fault tolerant configurations.
     * @param type The fault tolerant configuration type.
     * @return The newly added fault tolerant configuration.
     * @see FaultToleranceConfig
     */
    public FaultToleranceConfig addFaultToleranceConfig(Class type);

    /**
     * Obtain a reference to an instance of the local mutable service archive generated from the current entity's details.
     * @return A mutable service archive generated from the current entity's configuration.
     * @see MutableServiceArchive
     * @see ServiceArchive
     */
    public MutableServiceArchive getMutableConfiguredServiceArchive()
        throws IOException,
               SAXException,
               InstantiationException,
               IllegalAccessException,
               InvocationTargetException,
               XmlAtomicValueCastException;

    
    /**
     * Set the service configuration name.
     */
    public void setConfiguration(String name);
    
    /**
     * set is enable instance of service 
     */
    public void setIsEnabled(boolean isEnabled);

    /**
     * Clears a pending mark set through markForDeletion, so this service configuration is kept on
     * the next revision. Call this instead of markForDeletion(false) where only the mark should be
     * undone.
     */
    public void unMarkForDeletionOnNextRevision();

    /**
     * Set the concrete service endpoint WSDL file for the engine.
     * @param concreteWSDLFile Concrete WSDL file.
     * @param length Length of concreteWSDLFile
     */
    public void setConcreteWsdlForEngine(InputStream concreteWSDLFile,
                                         long length);

    /**
     * Perform a quick configuration on the given machine.
     * 
     * @param machine The machine to perform the quick configuration on.
     * @return Newly configured binding.
     * @see Machine
     * @see ServiceArchiveDeploymentProfile
     */
    public MutableServiceContainerBinding quickConfigure(Machine machine)
            throws IOException,
                SAXException,
                InstantiationException,
                IllegalAccessException,
                InvocationTargetException,
                XmlAtomicValueCastException;
    /**
     * Sets whether this service configuration is marked for deletion.
     * MutableServiceContainerBinding has a method with the same name that marks a single binding
     * for removal on the next revision. This method applies to the whole service configuration, so
     * marking it here does not by itself mark its bindings.
     */
    public void markForDeletion(boolean markForDeletion);
}
