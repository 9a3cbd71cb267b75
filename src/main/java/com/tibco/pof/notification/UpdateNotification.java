package com.tibco.pof.notification;

/**
 * Marks a notification of an updated object.
 */
public interface UpdateNotification extends Notification {
}
