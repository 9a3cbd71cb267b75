package com.tibco.pof.admindomain;

import java.util.List;

/**
 * An interface defining methods for adjusting machine-clusters.
 */
public interface MutableMachineCluster extends MachineCluster {
	
	/**
	 * @param machines The machines to set.
	 */
	public void setMachines(List machines);

	/**
	 * @param type The cluster type to set.
	 */
	public void setClusterType(String type);
    
    /**
     * Adds a machine to this cluster.
     */
    public boolean addMachine(Machine machine);
    
    /**
     * Removes specified machine from this cluster.
     */
    public boolean removeMachine(Machine machine);

}
