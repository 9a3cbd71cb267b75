/*
 * Disk monitor that adds a logical disk name to the common monitor data, writes it into a machine
 * event of the monitor configuration, and writes it back to XML.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.objectrepo.NotAllowedException;
import com.tibco.pof.admindomain.monitor.build.MutableMonitorConfiguration;
import com.tibco.pof.admindomain.monitor.impl.MachineEventImpl;

public class DiskMonitor extends Monitor
{

	public DiskMonitor(String name, String machine) 
	{
		super(name, "disk", machine);
	}
	
	DiskMonitor() 
	{
		super("disk");
	}

	public String getLogicalDisk() 
	{
		return logicalDisk;
	}

	public void setLogicalDisk(String logicalDisk) 
	{
		this.logicalDisk = logicalDisk;
	}

	@Override
	public MachineEventImpl loadPOF(MutableMonitorConfiguration monitorConfig)
			throws NotAllowedException 
	{
		// A disk name without a leading # gets one before it is stored, e.g. "C" becomes "#C"; the
		// field itself is updated, so repeated calls do not add a second #.
		MachineEventImpl event = super.loadPOF(monitorConfig);
		if(null != logicalDisk)
		{
			if(!logicalDisk.startsWith("#"))
				logicalDisk = "#" + logicalDisk;
			event.setDiskOrProcessorName(logicalDisk);
		}
		event.setType(1);
		
		return event;
	}

	@Override
	public String toXML() 
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<diskmonitor name=\""+name+"\">\n");
		buffer.append(super.getXMLString());
		buffer.append("<logicalDisk>"+logicalDisk+"</logicalDisk>\n");
		buffer.append("</diskmonitor>\n");
		return buffer.toString();
	}
	
	
	/**
	 * Defaults to "0", so a monitor read without a logicalDisk element still gets a disk name,
	 * "#0" after loadPOF.
	 */
	String logicalDisk = "0";
	
}
