package com.tibco.pof.notification;

/**
 * Notification of a created entity.
 */
public interface CreateEntityNotification extends EntityNotification, CreateNotification {
}
