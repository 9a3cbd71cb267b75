package com.tibco.pof.notification;

/**
 * Marks a notification of a created object.
 */
public interface CreateNotification extends Notification {
}
