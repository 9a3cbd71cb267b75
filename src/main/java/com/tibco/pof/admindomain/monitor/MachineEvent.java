/*
 * Read-only view of a machine-level event: a type code for CPU, disk or process, plus a comparison
 * made of a comparator code from 0 to 5, an integer value and a disk or processor name.
 */
package com.tibco.pof.admindomain.monitor;

public interface MachineEvent extends Event {

    public final static int TYPE_CPU = 0;
    public final static int TYPE_DISK = 1;
    public final static int TYPE_PROCESS = 2;

    public final static int COMPARATOR_EQUALS = 0;
    public final static int COMPARATOR_NOT_EQUALS = 1;
    public final static int COMPARATOR_GREATER_THAN = 2;
    public final static int COMPARATOR_GREATER_THAN_OR_EQUAL_TO = 3;
    public final static int COMPARATOR_LESS_THAN = 4;
    public final static int COMPARATOR_LESS_THAN_OR_EQUAL_TO = 5;

    public int getComparator();

    public int getValue();

    public String getDiskOrProcessorName();
}
