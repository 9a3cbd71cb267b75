/*
 * Base for events attached to a machine binding: each event keeps a name and an ordered list of
 * monitor actions, renders those actions as XML, and writes itself into a mutable service
 * configuration. loadPof(service) first ensures the service has a monitor configuration, then lets
 * the subclass create its container event from it, then asks every action, in list order, to load
 * itself into that event.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.pof.admindomain.build.MutableServiceConfiguration;
import com.tibco.pof.admindomain.impl.ServiceConfigurationImpl;
import com.tibco.pof.admindomain.monitor.build.MutableContainerEvent;
import com.tibco.pof.admindomain.monitor.build.MutableMonitorConfiguration;

import java.util.ArrayList;

public abstract class ComponentEvent 
{
	public ComponentEvent(String name)
	{
		this.name = name;
	}
	
	public ArrayList getActions() 
	{
		return actions;
	}

	public void setActions(ArrayList actions) 
	{
		this.actions = actions;
	}
	
	public void addAction(MonitorAction action) 
	{
		actions.add(action);
	}
	
	public String getName() 
	{
		return name;
	}
	
	public abstract String toXML();
	protected String getXML()
	{
		StringBuffer buffer = new StringBuffer();
		// Concatenates each action's XML in list order; an empty list yields an empty string.
		for(MonitorAction action : (ArrayList<MonitorAction>) actions)			
			buffer.append(action.toXML());
		return buffer.toString();
	}

	public void loadPof(MutableServiceConfiguration service)
	{
		// First, Monitor Configuration
		MutableMonitorConfiguration monitorConfig = (MutableMonitorConfiguration) 
			service.getMonitorConfiguration();
		// A missing monitor configuration is created through the implementation class, so this
		// path requires the service to be a ServiceConfigurationImpl or the cast fails.
		if(null == monitorConfig)
		{
			ServiceConfigurationImpl serviceImpl = (ServiceConfigurationImpl) service;
			monitorConfig = serviceImpl.setMonitorConfiguration();
		}
		
		// Then, the container event
		MutableContainerEvent machineEvent = loadPof(monitorConfig);
		addActions(machineEvent);
	}
	protected abstract MutableContainerEvent loadPof(MutableMonitorConfiguration monitorConfig);
	
	protected void addActions(MutableContainerEvent machineEvent)
	{
		for(MonitorAction action : (ArrayList<MonitorAction>) actions)
			action.loadPof(machineEvent);
	}
	
	/**
	 * Raw list holding MonitorAction objects; getXML and addActions cast it to that element type,
	 * and setActions replaces the list outright.
	 */
	ArrayList actions = new ArrayList();
	String name;
}
