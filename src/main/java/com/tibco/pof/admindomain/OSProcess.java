package com.tibco.pof.admindomain;

import com.tibco.pof.entity.Entity;

/**
 * An OSProcess is a Software component which represents
 * one Operating System process.
 *
 */
public interface OSProcess extends Entity, HawkRunnable {

	/**
	 * Returns the machine this process runs on.
	 */
	public Machine getMachine();
	
	/**
	 * Returns the product this process belongs to.
	 */
	public Product getProduct();
	
	/**
	 * Returns the container software that this process runs.
	 */
	public ContainerSoftware getContainerSoftware();
	
	/**
	 * Redeclared from the parent interfaces, which gives one declaration to implement.
	 */
	@Override
	public String getDescription();
	
	/**
	 * This method lets us know whether this OSProcess supports remote management.
	 */
	public boolean isRemoteMgmtSupported();
	
}
