package com.tibco.pof.notification;

/**
 * Notification of an updated entity.
 */
public interface UpdateEntityNotification extends EntityNotification, UpdateNotification {
}
