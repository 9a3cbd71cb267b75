/*
 * Monitors a CPU on a machine as a Monitor of kind cpu, adding the processor number to the machine
 * event and to the XML.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.objectrepo.NotAllowedException;
import com.tibco.pof.admindomain.monitor.build.MutableMonitorConfiguration;
import com.tibco.pof.admindomain.monitor.impl.MachineEventImpl;

public class CPUMonitor extends Monitor {
	public CPUMonitor(String name, String machine) {
		super(name, "cpu", machine);
	}

	CPUMonitor() {
		super("cpu");
	}

	public int getProcessor() {
		return this.processor;
	}

	public void setProcessor(int processor) {
		this.processor = processor;
	}

	public MachineEventImpl loadPOF(MutableMonitorConfiguration configuration) throws NotAllowedException {
		MachineEventImpl event = super.loadPOF(configuration);
		// The processor index is stored as its decimal text, so 2 becomes "2", and the event type
		// is fixed at 0.
		event.setDiskOrProcessorName(""+processor);
		event.setType(0);
		return event;
	}

	public String toXML(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<cpumonitor name=\"" + this.name + "\">\n");
		buffer.append(super.getXMLString());
		buffer.append("<processor>" + this.processor + "</processor>\n");
		buffer.append("</cpumonitor>\n");
		return buffer.toString();
	}

	int processor = 0;
}
