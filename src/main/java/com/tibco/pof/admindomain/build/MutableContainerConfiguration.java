package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.entity.build.MutableExtendible;

import java.util.Collection;

/**
 * A mutable container configuration. 
 * See the class documentation for details.
 */
public interface MutableContainerConfiguration extends ContainerConfiguration, MutableExtendible 
{

    /**
     * Set the instance of the container software that is configured by this configuration.
     * @param containerSoftware The container software being configured.
     */
	public void setContainerSoftware(ContainerSoftware containerSoftware);

    /**
     * Set the startup type.
     * @param startupType the startup type.
     */
	public void setStartupType(String startupType);
	
    /**
     * Set the description (an optional brief note or commentary).
     * @param description The description text.
     */
	@Override
	public void setDescription(String description);
	
    /**
     * Set the owner of the container.
     * @param owner The owner of the container.
     */
	public void setOwner(String owner);
	
    /**
     * Set the login name for this container.
     * @param login the login name for this container.
     */
	public void setLogin(String login);

    /**
     * Set the password for this container.
     * @param password the password for this container. 
     */
	public void setPassword(char[] password);

    /**
     * Set the initial size of the JVM heap.
     * @param initialJVMHeapSize The initial size of the JVM heap.
     */
	public void setInitialJVMHeapSize(int initialJVMHeapSize);

    /**
     * Set the maximum size of the JVM heap.
     * @param maximumJVMHeapSize The maximum size of the JVM heap.
     */
	public void setMaximumJVMHeapSize(int maximumJVMHeapSize);

    /**
     * Set the size of the JVM's thread stack.
     * @param jvmThreadStackSize The size of the JVM's thread stack.
     */
	public void setJVMThreadStackSize(int jvmThreadStackSize);

    /**
     * Set the maximum number of primary threads in the container.
     * @param threadCount The maximum number of primary threads in the container.
     */
	public void setThreadCount(int threadCount);
    
    /**
     * Set a string containing paths to add to the JVM classpath,
     * separated by the operating system path separator character.
     * @param appendToClassPath A string containing paths to add to the JVM classpath.
     */
	public void setAppendToClassPath( String appendToClassPath );
	
    /**
     * Set the type of JVM.
     * @param jvmType The type of JVM.
     */
	public void setJVMType(String jvmType);

    /**
     * Set a string to put in front of the classpath.
     * @param prependToClassPath a string to put in front of the classpath.
     */
	public void setPrependToClassPath(String prependToClassPath);

    /**
     * Sets the reset failure count for this binding. 
     * @param resetFailureCount the reset failure count for this binding. 
     */
	public void setResetFailureCount(int resetFailureCount);

    /**
     * Sets the reset failure interval.
     * @param resetFailureInterval the reset failure interval.
     */
	public void setResetFailureInterval(int resetFailureInterval);

    /**
     * Sets whether the container starts 
     * automatically when the machine hosting the container boots.  
     * @param startOnBoot whether the container starts  automatically when the machine hosting the container boots. 
     * 
     */
	public void setStartOnBoot(boolean startOnBoot);
	
	/**
     * Sets whether the container configuration creates an NT Service on Windows. 
     * @param bCreateNTService whether an NT Service is created or not. 
     */
	public void setCreateNTService(boolean bCreateNTService);
	
	/**
     * Sets the Windows account the NT service logs on as. 
     * @param username 
     */
	public void setLogonAsWindowsAccount(String username);
	
    /**
     * Sets whether a trace file is enabled for this binding.
     * @param traceFileEnabled whether a trace file is enabled for this binding.
     */
	public void setTraceFileEnabled(boolean traceFileEnabled);

    /**
     * Sets the name of this container configuration.
     * @param name the name of this container configuration
     */
	@Override
	public void setName(java.lang.String name);
	
	/**
	 * Sets a unique name for this container given the MicroAgent names in the deployment.
	 */
	public void setUniqueName(Collection microAgentNamesInDeployment);
	
	/**
	 * Sets the name of this container configuration within the deployment configuration when it was last deployed.
	 * @param lastDeployedName the name
	 */
	public void setLastDeployedName(String lastDeployedName);
	
	
	/** 
	 * Marks this container as either "for deletion" or "no longer for deletion".
	 */
	public void markForDeletion(boolean markForDeletion);

}
