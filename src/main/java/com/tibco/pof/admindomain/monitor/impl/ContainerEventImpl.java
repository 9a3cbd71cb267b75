/*
 * Container event entity that extends EventImpl with a log-match pattern, null by default, and a
 * restart-on-failure flag, false by default. It inherits the type, the flags, the child
 * configurations and the Event entity type from EventImpl, so container events are listed with all
 * other events.
 */
package com.tibco.pof.admindomain.monitor.impl;

import com.tibco.pof.admindomain.monitor.build.MutableContainerEvent;

public class ContainerEventImpl extends EventImpl implements MutableContainerEvent {

    protected boolean mRestartContainerOnFailedProcessEvent = false;
    /**
     * The pattern is stored as raw text whatever the event type; nothing here compiles or checks
     * it.
     */
    protected String mPattern = null;

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableContainerEvent#setMatchPatternForLogEvent(java.lang.String)
     */
    public void setMatchPatternForLogEvent(String patternText) {
        maybeMarkForStorage(mPattern, patternText);
        mPattern = patternText;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableContainerEvent#getMatchPatternForLogEvent()
     */
    public String getMatchPatternForLogEvent() {
        return mPattern;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableContainerEvent#setRestartContainerOnFailedProcessEvent(boolean)
     */
    public void setRestartContainerOnFailedProcessEvent(boolean shouldRestart) {
        // Storage is flagged only when the flag actually flips, e.g. from false to true, and not
        // on a repeated false.
        if (mRestartContainerOnFailedProcessEvent != shouldRestart) {
            markForStorage();
        }
        mRestartContainerOnFailedProcessEvent = shouldRestart;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableContainerEvent#getRestartContainerOnFailedProcessEvent()
     */
    public boolean getRestartContainerOnFailedProcessEvent() {
        return mRestartContainerOnFailedProcessEvent;
    }
}
