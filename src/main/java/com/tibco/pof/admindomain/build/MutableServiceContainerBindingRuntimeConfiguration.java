package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.OSProcessRuntimeConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.log.build.MutableLogConfigurableEntity;

/** 
 * A mutable version of {@link ServiceContainerBindingRuntimeConfiguration}
 * @see ServiceContainerBindingRuntimeConfiguration
 */
public interface MutableServiceContainerBindingRuntimeConfiguration
        extends ServiceContainerBindingRuntimeConfiguration, MutableLogConfigurableEntity {

    /**
     * Sets the OS process runtime configuration.
     * @param osProcessRuntimeConfiguration The OS process runtime configuration.
     */
    public void setOSProcessRuntimeConfiguration(OSProcessRuntimeConfiguration osProcessRuntimeConfiguration);
}
