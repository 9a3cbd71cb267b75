package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.ContainerRuntimeConfiguration;

/**
 * A runtime configuration for a mutable container. 
 * See the class documentation for details.
 */
public interface MutableContainerRuntimeConfiguration extends ContainerRuntimeConfiguration, 
	MutableOSProcessRuntimeConfiguration 
{

	
}
