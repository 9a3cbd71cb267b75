/*
 * Exposes the entity behind a change record. getEntity may read from the store, so it declares I/O
 * and class errors, and isEntityLoaded tells whether that read is already done.
 */
package com.tibco.pof.notification;

import com.tibco.pof.entity.Entity;

import java.io.IOException;

/**
 * Notification about an entity; the entity may be loaded lazily from the store.
 */
public interface EntityNotification extends Notification {
    public Entity getEntity() throws IOException, ClassNotFoundException;

    public boolean isEntityLoaded();

    public Class getEntityType() throws ClassNotFoundException;

    /**
     * Like getEntityType, but null when the type cannot be found.
     */
    public Class getEntityTypeOrNull();

    public String getShortRelativeURI();
}
