/*
 * Adds setters for the comparator code, the compared value and the disk or processor name.
 */
package com.tibco.pof.admindomain.monitor.build;

import com.tibco.pof.admindomain.monitor.MachineEvent;

public interface MutableMachineEvent extends MachineEvent, MutableEvent {
    public void setComparator(int comparator);

    public void setValue(int value);

    public void setDiskOrProcessorName(String name);
}
