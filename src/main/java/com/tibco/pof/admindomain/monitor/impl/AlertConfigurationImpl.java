/*
 * Stores one alert action attached to an event: whether it fires only for the first of repeated
 * events, its level and its message. Each setter checks for a change before it assigns, so the
 * comparison is made against the old value. The boolean and int setters compare inline and call
 * markForStorage only when the value changes, while the message setter hands the old and new
 * strings to maybeMarkForStorage. Defaults are first-event-only true, level LOW and a null
 * message.
 */
package com.tibco.pof.admindomain.monitor.impl;

import com.tibco.pof.admindomain.monitor.AlertConfiguration;
import com.tibco.pof.admindomain.monitor.build.MutableAlertConfiguration;
import com.tibco.pof.entity.AbstractEntity;

public class AlertConfigurationImpl extends AbstractEntity implements MutableAlertConfiguration {

    /**
     * These have the same values as the LEVEL constants in AlertConfiguration, so either name
     * yields 0, 1 or 2.
     */
    public final static int LEVEL_LOW = 0;
    public final static int LEVEL_MEDIUM = 1;
    public final static int LEVEL_HIGH = 2;

    protected boolean mPerformForFirstEventOnly = true;
    protected int mLevel = LEVEL_LOW;
    protected String mMessage = null;

    /**
     * Reports the read-only interface, which is the same class EventImpl uses as the key when it
     * lists or finds alert children.
     */
    public Class getEntityType() {
        return AlertConfiguration.class;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableAlertConfiguration#setPerformForFirstEventOnly(boolean)
     */
    public void setPerformForFirstEventOnly(boolean performForFirstEventOnly) {
        if (mPerformForFirstEventOnly != performForFirstEventOnly) {
            markForStorage();
        }
        mPerformForFirstEventOnly = performForFirstEventOnly;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableAlertConfiguration#getPerformForFirstEventOnly()
     */
    public boolean getPerformForFirstEventOnly() {
        return mPerformForFirstEventOnly;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableAlertConfiguration#setLevel(int)
     */
    public void setLevel(int level) {
        // Any int is stored; nothing keeps the level within LEVEL_LOW to LEVEL_HIGH.
        if (mLevel != level) {
            markForStorage();
        }
        mLevel = level;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableAlertConfiguration#getLevel()
     */
    public int getLevel() {
        return mLevel;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableAlertConfiguration#setMessage(java.lang.String)
     */
    public void setMessage(String message) {
        maybeMarkForStorage(mMessage, message);
        mMessage = message;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableAlertConfiguration#getMessage()
     */
    public String getMessage() {
        return mMessage;
    }
}
