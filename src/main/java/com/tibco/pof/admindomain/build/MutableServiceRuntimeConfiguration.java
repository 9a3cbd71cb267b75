package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.ServiceRuntimeConfiguration;
import com.tibco.pof.entity.build.MutableEntity;

/** 
 * A mutable version of {@link ServiceRuntimeConfiguration}
 * @see ServiceRuntimeConfiguration
 */
public interface MutableServiceRuntimeConfiguration
    extends ServiceRuntimeConfiguration, MutableEntity {

    /**
     * Adds a new instance of the class type specified by the argument object to the service container binding runtime configuration list.
     * @param type The required service container binding type.
     * @param serviceContainerBinding The service container binding for which to configure.
     * @return The newly added service container binding runtime configuration.
     * @see ServiceContainerBindingRuntimeConfiguration
     */
    public MutableServiceContainerBindingRuntimeConfiguration
            addServiceContainerBindingRuntimeConfiguration(Class type,
                                                           ServiceContainerBinding serviceContainerBinding);

    /**
     * Obtain the mutable instance of the service container binding runtime configuration associated with the service container binding reference.
     * @param serviceContainerBinding The service container binding used to identify the desired service container binding runtime configuration instance.
     * @return The service container binding runtime configuration instance associated with the given service container binding reference.
     * @see ServiceContainerBindingRuntimeConfiguration
     */
    public MutableServiceContainerBindingRuntimeConfiguration
            getMutableServiceContainerBindingRuntimeConfiguration(ServiceContainerBinding serviceContainerBinding);

    /**
     * Obtain the instance of the service container binding runtime configuration associated with the service container binding name.
     * @param scbName The name of the <code>ServiceContainerBinding</code> associated with the desired <code>ServiceContainerBindingRuntimeConfiguration</code> instance.
     * @return Obtain the instance of the service container binding runtime configuration associated with the service container binding name.
     * @see ServiceContainerBindingRuntimeConfiguration
     */
    public MutableServiceContainerBindingRuntimeConfiguration
            getMutableServiceContainerBindingRuntimeConfigurationByName(String scbName);
}
