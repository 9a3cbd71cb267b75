/*
 * Abstract base for OS process runtime configuration entities; it fixes the entity type and gives
 * a display name taken from the associated OS process.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.OSProcess;
import com.tibco.pof.admindomain.OSProcessRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableOSProcessRuntimeConfiguration;
import com.tibco.pof.log.AbstractLogConfigurableEntity;

public abstract class OSProcessRuntimeConfigurationImpl extends AbstractLogConfigurableEntity
		implements MutableOSProcessRuntimeConfiguration {
	
	public Class getEntityType() {
		return OSProcessRuntimeConfiguration.class;
	}
	
	public String toString() {
		// Any failure, or a missing process, falls back to a fixed label, so printing the object
		// never throws.
		try {
			OSProcess proc = getOSProcess();
			return proc == null ? "OSProcessRuntimeConfiguration" : proc.getName();			
		}
		catch ( Throwable t )  {
			return "OSProcessRuntimeConfiguration";
		}
	}	
}
