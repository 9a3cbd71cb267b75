/*
 * Machine event entity that adds a comparator code, an integer value and a disk or processor name
 * to EventImpl. The two int fields start at 0, which means COMPARATOR_EQUALS and a value of 0, and
 * the name starts null.
 */
package com.tibco.pof.admindomain.monitor.impl;

import com.tibco.pof.admindomain.monitor.build.MutableMachineEvent;

public class MachineEventImpl extends EventImpl implements MutableMachineEvent {

    protected int mComparator;
    protected int mValue;
    protected String mDiskOrProcessorName;

    public String getDiskOrProcessorName() {
        return mDiskOrProcessorName;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableMachineEvent#setDiskOrProcessorName(java.lang.String)
     */
    public void setDiskOrProcessorName(String processorName) {
        // This string setter leaves the change check to maybeMarkForStorage, which receives the
        // old and new names.
        maybeMarkForStorage(mDiskOrProcessorName, processorName);
        mDiskOrProcessorName = processorName;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableMachineEvent#getComparator()
     */
    public int getComparator() {
        return mComparator;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableMachineEvent#getValue()
     */
    public int getValue() {
        return mValue;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableMachineEvent#setComparator(int)
     */
    public void setComparator(int comparator) {
        // Any int is accepted, so codes outside 0 to 5 are stored as given. Storage is flagged
        // only if the code differs: going from 0 to 2 flags it, while 2 to 2 does not.
        if (mComparator != comparator) { markForStorage(); }
        mComparator = comparator;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableMachineEvent#setValue(int)
     */
    public void setValue(int value) {
        if (mValue != value) { markForStorage(); }
        mValue = value;
    }
}
