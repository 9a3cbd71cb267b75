package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.DomainOSProcessRuntimeConfiguration;

/** 
 * A mutable version of {@link DomainOSProcessRuntimeConfiguration}
 * @see DomainOSProcessRuntimeConfiguration
 */
public interface MutableDomainOSProcessRuntimeConfiguration
        extends DomainOSProcessRuntimeConfiguration, MutableOSProcessRuntimeConfiguration{
}
