/*
 * Adds setters for the log-match pattern and the restart flag to the writable event view.
 */
package com.tibco.pof.admindomain.monitor.build;

import com.tibco.pof.admindomain.monitor.ContainerEvent;

public interface MutableContainerEvent extends MutableEvent, ContainerEvent {
    public void setMatchPatternForLogEvent(String pattern);
    public void setRestartContainerOnFailedProcessEvent(boolean shouldRestart);
}
