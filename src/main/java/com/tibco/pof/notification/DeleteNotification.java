package com.tibco.pof.notification;

/**
 * Marks a notification of a deleted object.
 */
public interface DeleteNotification extends Notification {
}
