/*
 * Holds one email action for an event: recipients, CC list, subject, body, SMTP server host and
 * the first-event-only flag. All five strings start null and the flag starts true. Each string
 * setter passes the old and new value to maybeMarkForStorage before it assigns, and the flag
 * setter calls markForStorage itself only when the value changes. The getters return the fields
 * exactly as they were stored.
 */
package com.tibco.pof.admindomain.monitor.impl;

import com.tibco.pof.admindomain.monitor.EmailConfiguration;
import com.tibco.pof.admindomain.monitor.build.MutableEmailConfiguration;
import com.tibco.pof.entity.AbstractEntity;

public class EmailConfigurationImpl extends AbstractEntity implements MutableEmailConfiguration {

    protected boolean mPerformForFirstEventOnly = true;
    /**
     * Address lists are kept as single strings, and this class does no splitting or address
     * checking.
     */
    protected String mTo = null;
    protected String mCC = null;
    protected String mMessage = null;
    protected String mSubject = null;
    protected String mServer = null;

    /**
     * Reports EmailConfiguration rather than this class; that is the key EventImpl uses when it
     * lists or finds email children.
     */
    public Class getEntityType() {
        return EmailConfiguration.class;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEmailConfiguration#setPerformForFirstEventOnly(boolean)
     */
    public void setPerformForFirstEventOnly(boolean performForFirstEventOnly) {
        // The comparison must come before the assignment: with true stored,
        // setPerformForFirstEventOnly(false) flags storage once, and a second call with false
        // flags nothing.
        if (mPerformForFirstEventOnly != performForFirstEventOnly) {
            markForStorage();
        }
        mPerformForFirstEventOnly = performForFirstEventOnly;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEmailConfiguration#setTo(java.lang.String)
     */
    public void setTo(String to) {
        maybeMarkForStorage(mTo, to);
        mTo = to;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEmailConfiguration#setCC(java.lang.String)
     */
    public void setCC(String cc) {
        maybeMarkForStorage(mCC, cc);
        mCC = cc;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEmailConfiguration#setSubject(java.lang.String)
     */
    public void setSubject(String subject) {
        maybeMarkForStorage(mSubject, subject);
        mSubject = subject;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEmailConfiguration#setMessage(java.lang.String)
     */
    public void setMessage(String message) {
        maybeMarkForStorage(mMessage, message);
        mMessage = message;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEmailConfiguration#getPerformForFirstEventOnly()
     */
    public boolean getPerformForFirstEventOnly() {
        return mPerformForFirstEventOnly;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEmailConfiguration#getTo()
     */
    public String getTo() {
        return mTo;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEmailConfiguration#getCC()
     */
    public String getCC() {
        return mCC;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEmailConfiguration#getSubject()
     */
    public String getSubject() {
        return mSubject;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.admindomain.monitor.build.MutableEmailConfiguration#getMessage()
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Returns the server host name as it was set, which is null until setServer is called.
     */
    public String getServer() {
        return mServer;
    }

    /**
     * Follows the same old-then-new handoff to maybeMarkForStorage as the other string setters.
     */
    public void setServer(String server) {
        maybeMarkForStorage(mServer, server);
        mServer = server;
    }
}
