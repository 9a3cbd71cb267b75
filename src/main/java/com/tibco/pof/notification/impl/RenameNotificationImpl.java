/*
 * Rename record for any kind of object: the new URI is the base relative URI, and the old one is
 * kept separately. toString reads as "RENAME old to new", e.g. "RENAME a/x to a/y".
 */
package com.tibco.pof.notification.impl;

import com.tibco.pof.notification.RenameNotification;

/**
 * Notification of an object moved to a new relative URI.
 */
public class RenameNotificationImpl extends NotificationImpl implements RenameNotification {
    protected String mOldRelativeURI;

    public RenameNotificationImpl(String newRelativeURI, String oldRelativeURI) {
        super(newRelativeURI);
        mOldRelativeURI = oldRelativeURI;
    }

    public String getOldRelativeURI() {
        return mOldRelativeURI;
    }

    public String getOperation() {
        return "RENAME";
    }

    public String toString() {
        return getOperation() + " " + mOldRelativeURI + " to " + getRelativeURI();
    }
}
