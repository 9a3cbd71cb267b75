/*
 * Holds the relative URI shared by all notification classes. Subclasses supply getOperation, which
 * toString puts first, e.g. "DELETE a/b". setRelativeURI lets the URI be reset after construction.
 */
package com.tibco.pof.notification.impl;

import com.tibco.pof.notification.Notification;

/**
 * Base of the notifications: holds the relative URI of the changed object.
 */
public abstract class NotificationImpl implements Notification {
    protected String mRelativeURI;

    public NotificationImpl(String relativeURI) {
        mRelativeURI = relativeURI;
    }

    public String getRelativeURI() {
        return mRelativeURI;
    }

    public void setRelativeURI(String relativeURI) {
        mRelativeURI = relativeURI;
    }

    public String toString() {
        return getOperation() + " " + mRelativeURI;
    }
}
