package com.tibco.pof.admindomain;

import com.tibco.pof.entity.Extendible;
import com.tibco.pof.log.LogConfigurableEntity;

import java.util.List;

/**
 * An OSProcessRuntime Configuration is the runtime configuration for an OSProcess.
 *
 */
public interface OSProcessRuntimeConfiguration extends LogConfigurableEntity, Extendible {
	
	/**
	 * Redeclared from the parent interfaces, which gives one declaration to implement.
	 */
	@Override
	public String getName();
	
	/**
	 * This method retrieves the OSProcess instance, which this
	 * OSProcessRuntimeConfiguration hangs onto.
	 */
	public OSProcess getOSProcess();
	
	/**
	 * This method returns a list of
	 * ServiceContainerBindingRuntimeConfiguration entities.
	 */
	public List getServiceContainerBindingRuntimeConfigurations();
}
