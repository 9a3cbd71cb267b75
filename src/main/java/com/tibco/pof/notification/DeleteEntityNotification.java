package com.tibco.pof.notification;

/**
 * Notification of a deleted entity.
 */
public interface DeleteEntityNotification extends EntityNotification, DeleteNotification {
}
