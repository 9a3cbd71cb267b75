/*
 * A machine that groups other machines, with a free-form cluster type and a member list created on
 * first add. The match methods accept a value equal to the cluster's own IP address or name, or to
 * that of any member.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.MutableMachineCluster;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MachineClusterImpl extends MachineImpl
implements MutableMachineCluster

{
	public String getClusterType()
	{
		return clusterType;
	}
	
	public List getMachines()
	{
		return machines;
	}
	
	public void setClusterType(String clusterType)
	{
		this.clusterType = clusterType;
	}
	
	public void setMachines(List machines)
	{
		// The given list is kept, not copied, so later adds and removes change the caller's list.
		// Passing null resets the cluster to no members.
		this.machines = machines;
	}
	
	public boolean addMachine(Machine machine)
	{
		if (null == machine) {
			throw new IllegalArgumentException("Illegal null argument");
		}
		
		// Created lazily, so a cluster that never gets members keeps a null list. Duplicates are
		// allowed.
		if (null == machines)
			machines = new ArrayList();
		
		return machines.add(machine);
	}
	
	public boolean removeMachine(Machine machine)
	{
		if (null == machine) {
			throw new IllegalArgumentException("Illegal null argument");
		}
		
		if (null == machines)
			return false;
		
		// Removes the first member equal to the argument and reports whether one was found.
		return machines.remove(machine);
	}
	
	public boolean ipMatches(String ip) {

		// A null address never matches, even if the cluster or a member has none.
		if (null == ip)
			return false;

		if (ip.equals(getIPAddress()))
			return true;

		if (null != machines)
		{
			Iterator it = machines.iterator();

			while(it.hasNext())
			{
				Machine machine = (Machine)it.next();

				if (ip.equals(machine.getIPAddress()))
					return true;
			}
		}

		return false;
	}
	
	public boolean nameMatches(String name) {

		if (null == name)
			return false;

		if (name.equals(getName()))
			return true;

		if (null != machines)
		{
			Iterator it = machines.iterator();

			while(it.hasNext())
			{
				Machine machine = (Machine)it.next();

				if (name.equals(machine.getName()))
					return true;
			}
		}

		return false;
	}
	
	protected String clusterType = "";
	protected List machines = null;
	
}
