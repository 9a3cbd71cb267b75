/*
 * Keeps one ComponentRecord per tracked name, reachable both by name and by an integer id, and
 * updates it through synchronized calls. getId or getScopedId allocate an entry, markStart and
 * markEnd time a unit of work, recordValue and recordFailure count calls and errors, and
 * getSnapshot or getSnapshots copy records into StatsSnapshot objects. Nothing is tracked until
 * setEnabled(true); while disabled, every call returns INVALID_ID, 0, an empty string or an empty
 * snapshot and leaves the records alone. Callers keep the id from getId and the timestamp from
 * markStart and pass them back to the later calls.
 */
package com.tibco.sdk.tools;

import com.tibco.sdk.MComponent;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.rpc.MRpcClient;
import com.tibco.sdk.rpc.MRpcServer;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class manages a series of timers that track component statistics.
 */

public class StatsTracker implements StatsSource {

    /**
     * statsById maps an Integer id to its ComponentRecord and idsByName maps a name to that id.
     * createEntry adds to both and removeById removes from both, so the two stay in step.
     */
    private HashMap statsById, idsByName;
    /**
     * getSnapshots empties and refills this one Vector on every call, so an enumeration from an
     * earlier call reads whatever the latest call put there.
     */
    private Vector snapshotList = new Vector();
    /**
     * Ids are taken by pre-increment, so the first one allocated is 78, and each new name gets the
     * next one up.
     */
    private int lastId = 77;
    private boolean enabled = false;
    private static char separator = '.';
    private MComponentRegistry registry;

    /**
     * Initialization constructor
     * @param registry - the registry used to look up the tracked components
     */
    public StatsTracker(MComponentRegistry registry) {
        statsById = new HashMap();
        idsByName = new HashMap();
        this.registry = registry;
    }

    /**
     * This special ID is returned when tracking is disabled or the component name
     * is invalid or unknown.
     */
    static public int INVALID_ID = 0;

    /**
     * Allocate a unique id for the specified component name. If the name already exists, then
     * return the prior id, otherwise create a new one.
     * @param name - name of the component being profiled
     * @return a unique id for the component provided
     */
    synchronized public int getId(String name) {
        // Tracking must be enabled first. A disabled tracker hands out INVALID_ID, and later calls
        // with that id find no record.
        if (!enabled) return INVALID_ID;
        // Names made only of whitespace are rejected, but the name is stored untrimmed, so "a" and
        // " a" get different ids.
        if (name == null || name.trim().length() == 0) return INVALID_ID;  // invalid name
        Integer id = (Integer) idsByName.get(name);
        if (id == null) return createEntry(name);
        return id.intValue();
    }

    /**
     * Scoped statistic names such as a named method call statistic need to
     * provide both the primary ID and scoped name.
     * This routine looks for the scoped name in the ID collection.  If one is not
     * found, it allocates a new one, otherwise the prior ID is provided.
     */
    synchronized public int getScopedId(int id, String scopedName) {
        if (!enabled) return INVALID_ID;
        if (scopedName == null || scopedName.trim().length() == 0) return INVALID_ID;
        ComponentRecord componentRecord = (ComponentRecord) statsById.get(new Integer(id));
        if (componentRecord == null) return INVALID_ID;
        // A scoped entry is an ordinary entry whose name is the parent's name, a dot and the
        // scoped name. Parent "orders" and scope "submit" give "orders.submit", which getId with
        // that full name would also find.
        String compName = componentRecord.name + separator + scopedName;
        Integer compID = (Integer)idsByName.get(compName);
        if (compID == null) return createEntry(compName);
        return compID.intValue();
    }

    /**
     * This method removes the component name and id from the actively monitored collection of
     * components. This method is the converse of getId (allocator for id).
     * @param id allocated for monitoring the specified component.
     * @return name of the component removed
     */
    synchronized public String removeById(int id) {
        if (!enabled) return "";
        // Both mappings are dropped, but snapshots already taken keep their copied values. An
        // unknown id, or a disabled tracker, yields an empty string.
        ComponentRecord comp = (ComponentRecord) statsById.remove(new Integer(id));
        if (comp == null)
            return "";
        String compName = comp.name;
        idsByName.remove(compName);
        return compName;
    }

    /**
     * Mark the starting time of a new process.  Normally, a time stamp is returned,
     * which is intended to be passed to the markEnd() method after processing is complete.
     * @return a timestamp value that will be passed into the markEnd() routine.
     */
    synchronized public double markStart(int componentId) {
        if (!enabled) return 0;
        ComponentRecord componentRecord = (ComponentRecord) statsById.get(new Integer(componentId));
        if (componentRecord == null) return 0;
        // A record times one unit of work at a time. A second markStart before markEnd only counts
        // an overlap and leaves the first timing running, yet it still returns a timestamp.
        if (componentRecord.started == true) {
            // here's our overlapping case
            componentRecord.overlapCount++;
        } else {
            componentRecord.started = true;   // start the process timer
        }
        return SdkUtil.toSecondsDouble(System.currentTimeMillis());
    }

    /**
     * Marks the end of a particular timing process.  This uses the timestamp value returned
     * by the markStart() method to calculate the duration.
     * @param componentId id returned for this component upon first creation
     * @param beginMillis timestamp returned by markStart() for the started process
     * @return intermediate value of calulated markDuration (in seconds)
     */
    synchronized public double markEnd(int componentId, double beginMillis) {
        if (!enabled) return 0;
        // The elapsed time is the current time, converted the same way as in markStart, minus the
        // value markStart returned.
        double duration = SdkUtil.toSecondsDouble(System.currentTimeMillis()) - beginMillis;
        ComponentRecord componentRecord = (ComponentRecord) statsById.get(new Integer(componentId));
        if (componentRecord == null) return 0;
        // When no timing is running, because another markEnd or a recordFailure already closed it,
        // the call counts an overlap and records no sample. Example: two overlapping start/end
        // pairs add 2 to overlapCount and 1 sample.
        if (componentRecord.started == false) {
            componentRecord.overlapCount++;   // overlapped case...don't start, just count
            return 0;
        }
        if (componentRecord.maxDuration < duration)
            componentRecord.maxDuration = duration;
        componentRecord.totalDuration += duration;
        componentRecord.sampleCount++;
        // The mean is recomputed from the running total. Samples of 0.2 and 0.4 give a total of
        // 0.6 over 2 samples, an average of 0.3.
        componentRecord.averageDuration = (componentRecord.totalDuration / componentRecord.sampleCount);
        componentRecord.started = false;
        return duration;
    }

    /**
     * Flush any values for statistics for the indicated component
     * @param componentId the component to clear
     */
    synchronized public void resetStats(int componentId) {
        if (!enabled) return;
        ComponentRecord componentRecord = (ComponentRecord) statsById.get(new Integer(componentId));
        if (componentRecord == null) return;
        // Only the record's values are reset; the id and name stay registered.
        componentRecord.reset();
    }

    /**
     * Clear all monitoring values collected thus far
     */
    synchronized public void resetAll() {
        if (!enabled) return;
        ComponentRecord comp = null;
        for (Iterator iter = statsById.values().iterator(); iter.hasNext();) {
            comp = (ComponentRecord) iter.next();
            comp.reset();
        }
    }

    /**
     * Notifies the manager that an exception has been thrown.  This count is incremented.
     * @param id the component id
     */
    synchronized public void recordFailure(int id) {
        if (!enabled) return;
        ComponentRecord componentRecord = (ComponentRecord) statsById.get(new Integer(id));
        if (componentRecord != null) {
            componentRecord.failureCount++;
            // Clearing started ends any timing in progress, so its markEnd counts an overlap
            // instead of a sample.
            componentRecord.started = false;  // reset the timer
        }
    }

    /**
     * Allows for a recordable accomplishment within the profiling activity.
     * Maintains a running average of the measured values; a value of -1 is only counted.
     * @param componentId the component id
     * @param valueMeasured total number (e.g. length in bytes of the message being passed across thread/process)
     */
    synchronized public void recordValue(int componentId, int valueMeasured) {
        if (!enabled) return;
        ComponentRecord componentRecord = (ComponentRecord) statsById.get(new Integer(componentId));
        if (componentRecord == null) return;
        // A value of -1 is counted in callCount but kept out of the maximum and the average.
        // Because callCount includes those calls, they add weight to the earlier average: values
        // 100, -1, 400 give (100*2+400)/3 = 200. This is the only place in this class where
        // callCount grows, and StatsSnapshot derives its call rate from it.
        if (valueMeasured > componentRecord.maxValue && valueMeasured != -1)
            componentRecord.maxValue = valueMeasured;
        if (valueMeasured != -1)
            componentRecord.averageValue = (((componentRecord.averageValue * componentRecord.callCount) +
                                            valueMeasured) / (componentRecord.callCount + 1));
        componentRecord.callCount++;
    }

    /**
     * This method selectively enables local statistical tracking within the current JVM
     * @param enable boolean true to enable, false to disable
     */
    synchronized public void setEnabled(boolean enable) { enabled = enable; }

    /**
     * This method determines whether the statistics manager is currently tracking values
     * @return boolean indicates enable/disable flag value
     */
    boolean isEnabled() {return enabled; }

    /**
     * Returns a snapshot of the statistics for the named component, or an empty snapshot
     * when tracking is disabled or the name is unknown.
     * @param compName the component name
     * @return a snapshot of the component's statistics
     */
    public StatsSnapshot getSnapshot(String compName) {
        // A disabled tracker, an unknown name or a null name all give a snapshot of a fresh
        // record. HashMap accepts the null lookups, so no exception is raised. The result is a
        // copy and does not follow later updates.
        if (!enabled) return new StatsSnapshot(new ComponentRecord());
        Integer compID = (Integer) idsByName.get(compName);
        ComponentRecord componentRecord = (ComponentRecord) statsById.get(compID);
        if (componentRecord == null)
            return new StatsSnapshot(new ComponentRecord());
        return new StatsSnapshot(componentRecord);
    }


    /**
     * Returns snapshots of the statistics for all tracked components.
     * @return an enumeration of snapshots, empty when tracking is disabled
     */
    synchronized public Enumeration getSnapshots() {
        snapshotList.removeAllElements();
        if (!enabled) return snapshotList.elements();
        ComponentRecord componentRecord = null;
        // One new snapshot is made per record, in HashMap iteration order, which is not the order
        // of allocation.
        for (Iterator iter = statsById.values().iterator(); iter.hasNext();) {
            componentRecord = (ComponentRecord) iter.next();
            snapshotList.addElement(new StatsSnapshot(componentRecord));
        }
        return snapshotList.elements();
    }

    // creates a new entry for the specified name and returns its newly allocated id.
    private int createEntry(String name) {
        ComponentRecord componentRecord = new ComponentRecord();
        componentRecord.name = name;  // remember the name of this component

        // component type codes: 1 rpc server, 2 rpc client, 3 subscriber, 4 publisher, 0 unknown
        MComponent comp = registry.getComponent(name);
        // The first matching interface wins, checked as RPC server, RPC client, subscriber, then
        // publisher. A name the registry does not know is typed as KIND_NONE.
        if (comp != null) {
            if (comp instanceof MRpcServer) componentRecord.componentType = KIND_RPC_SERVER;
            else if (comp instanceof MRpcClient) componentRecord.componentType = KIND_RPC_CLIENT;
            else if (comp instanceof MSubscriber) componentRecord.componentType = KIND_SUBSCRIBER;
            else if (comp instanceof MPublisher) componentRecord.componentType = KIND_PUBLISHER;
            else componentRecord.componentType = KIND_NONE;
        } else componentRecord.componentType = KIND_NONE;

        Integer id = new Integer(++lastId);
        idsByName.put(name, id);
        statsById.put(id, componentRecord);
        // The start time is set when the entry is created, so a snapshot's duration runs from this
        // moment to the record's end time or to now.
        componentRecord.startMillis = System.currentTimeMillis();
        return lastId;
    }

}
