/*
 * Deletion record for a stream object whose content is gone. It has no stream, no copy and no
 * size, so the three getters return null, null and 0, and listeners that read content from any
 * InputStreamNotification must check for null first.
 */
package com.tibco.pof.notification.impl;

import com.tibco.pof.notification.DeleteNotification;
import com.tibco.pof.notification.InputStreamNotification;

import java.io.InputStream;

/**
 * Delete notification of the raw content stored under an input stream URI; it carries no content.
 */
public class DeleteInputStreamNotificationImpl extends NotificationImpl implements DeleteNotification, InputStreamNotification {
    public DeleteInputStreamNotificationImpl(String relativeURI) {
        super(relativeURI);
    }

    public InputStream getInputStream() {
        return null;
    }

    public InputStream getInputStreamCopy() {
        return null;
    }

    public long getSize() {
        return 0;
    }

    public String getOperation() {
        return "DELETE";
    }
}
