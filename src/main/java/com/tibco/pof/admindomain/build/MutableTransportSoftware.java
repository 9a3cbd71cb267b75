package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.TransportSoftware;

/**
 * A mutable version of {@link TransportSoftware}
 *
 * @see TransportSoftware
 */
public interface MutableTransportSoftware
        extends TransportSoftware, MutableComponentSoftware {
    /**
     * Sets the transport runtime plug-in class for this transport software.
     */
    public void setTransportRuntime(Class transportRuntimeClass);
}
