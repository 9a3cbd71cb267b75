/*
 * Read-only view of a container-level monitor event: it adds six type codes (0 to 5) for failures,
 * suspension and log matches, a log-match pattern and a restart-on-failure flag to Event.
 */
package com.tibco.pof.admindomain.monitor;

public interface ContainerEvent extends Event {

    public final static int TYPE_ANY_FAILURE = 0;
    public final static int TYPE_FIRST_COMPONENT_FAILURE = 1;
    public final static int TYPE_SECOND_COMPONENT_FAILURE = 2;
    public final static int TYPE_SUBSEQUENT_COMPONENT_FAILURE = 3;
    public final static int TYPE_SUSPENDED_PROCESS = 4;
    public final static int TYPE_LOG_EVENT = 5;

    public String getMatchPatternForLogEvent();

    public boolean getRestartContainerOnFailedProcessEvent();
}
