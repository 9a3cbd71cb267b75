/*
 * Turns a named suspend-process monitor event into a container event inside a mutable monitor
 * configuration and into an XML element. It refuses restart actions; all other actions go to the
 * superclass, which copies them into the configuration and supplies the XML body.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.pof.admindomain.monitor.build.MutableContainerEvent;
import com.tibco.pof.admindomain.monitor.build.MutableMonitorConfiguration;
import com.tibco.pof.admindomain.monitor.impl.ContainerEventImpl;

public class SuspendProcessEvent extends ComponentEvent {
   

    public SuspendProcessEvent(String eventName) {
        super(eventName);
    }

    /**
     * The rejection happens before the action is stored, so a restart action never reaches the
     * action list that loadPof later copies.
     */
    public void addAction(MonitorAction action) {
        if (action instanceof RestartAction)
            throw new IllegalArgumentException("May not use restart actions on suspend process events");
        super.addAction(action);
    }

    protected MutableContainerEvent loadPof(MutableMonitorConfiguration mmc) {
        MutableContainerEvent containerEvent =
            (MutableContainerEvent)mmc.addEvent(ContainerEventImpl.class, name);
        // The type code 4 is written before the actions are added, and the same container event
        // object is then returned to the caller.
        containerEvent.setType(4);
        addActions(containerEvent);
        return containerEvent;
    }

    public String toXML() {
        StringBuffer out = new StringBuffer();
        out.append("<suspendProcessEvent name=\"" + name + "\">\n");
        out.append(super.getXML());
        out.append("</suspendProcessEvent>\n");
        return out.toString();
    }
}
