/*
 * Notification that carries only a relative URI and reports the operation "UPDATE".
 */
package com.tibco.pof.notification.impl;

import com.tibco.pof.notification.UpdateNotification;

public class UpdateNotificationImpl extends NotificationImpl implements UpdateNotification {
    public UpdateNotificationImpl(String relativeURI) {
        super(relativeURI);
    }
    
    public String getOperation() {
        return "UPDATE";
    }
}
