package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.OSProcessRuntimeConfiguration;
import com.tibco.pof.entity.build.MutableExtendible;
import com.tibco.pof.log.build.MutableLogConfigurableEntity;

/** 
 * A mutable version of {@link OSProcessRuntimeConfiguration}
 * @see OSProcessRuntimeConfiguration
 */
public interface MutableOSProcessRuntimeConfiguration
        extends OSProcessRuntimeConfiguration, MutableLogConfigurableEntity, MutableExtendible {

    /**
     * Sets the OS process instance.
     * @param osProcess The OS process.
     * @see OSProcess
     */
    public void setOSProcess(OSProcess osProcess);
}
