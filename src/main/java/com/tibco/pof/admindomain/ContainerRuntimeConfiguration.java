package com.tibco.pof.admindomain;

/**
 * ContainerRuntimeConfiguration represents the runtime configuration for a
 * ContainerConfiguration. There will be one ContainerRuntimeConfiguration for
 * each ContainerConfiguration.
 * <p>
 * Runtime configurations contain the final, customized values for a
 * configuration element in the OSD model. These configurations are used by the
 * repository when initializing itself and the services that it hosts. The
 * ContainerRuntimeConfiguration contains the final, customized values for a
 * ContainerConfiguration. The set of getXXX methods for a
 * ContainerRuntimeConfiguration is duplicative of those on the
 * ContainerConfiguration, but the returned values may be different due to
 * environment overrides.
 * </p>
 * 
 * 
 */
public interface ContainerRuntimeConfiguration
			extends OSProcessRuntimeConfiguration
{

	/**
	 * Returns the container configuration that this runtime configuration is generated
	 * from.
	 * 
	 * @return container configuration from which this runtime
	 * configuration is generated
	 */
	ContainerConfiguration getContainerConfiguration();
}
