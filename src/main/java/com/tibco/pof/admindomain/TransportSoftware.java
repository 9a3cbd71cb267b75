package com.tibco.pof.admindomain;

import com.tibco.pof.instrument.InstrumentCollection;

/**
 * Software for a single transport, plugged into a container software.
 * See the class documentation for details.
 */
public interface TransportSoftware extends ComponentSoftware 
{
	
    /**
     * This class name should extend com.tibco.pof.admindomain.impl.rt.TransportRuntime.
     * This API is needed if this is a transport container software
     * @return the class name used to support the deployment of this transport.
     */
	public String getTransportRuntimeClassName();
	
	/**
     * return the instrument collection associated with this transport model.
     * @return an instrument collection object.
     */
	public InstrumentCollection getInstrumentCollection();
}
