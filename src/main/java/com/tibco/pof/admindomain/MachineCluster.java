package com.tibco.pof.admindomain;

import java.util.List;

/**
 * An interface representing a given cluster.
 */
public interface MachineCluster {
	
	/**
	 * Type string of a Microsoft cluster.
	 */
	public static final String TYPE_MICROSOFT = "Microsoft";
	
	/**
	 * Type string of a Veritas cluster.
	 */
	public static final String TYPE_VERITAS = "Veritas";
	
	/**
	 * @return Returns the machines.
	 */
	public List getMachines();

	/**
	 * @return Returns the cluster type.
	 */
	public String getClusterType();
    
    /**
     * Checks if given IP is bound for this cluster.
     */
    public boolean ipMatches(String ip);
    
    /**
     * Check if given name is bound for this cluster.
     */
    public boolean nameMatches(String name);
}
