/*
 * Rename record built from the working entity and the cached instance: the old URI is taken from
 * the cached copy and the new one from the entity. The store passed up is null, so getEntity never
 * reads the store and returns the entity given here.
 */
package com.tibco.pof.notification.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.notification.RenameNotification;

/**
 * A rename that is known only at commit: the relative URI is reset to the entity's URI then, and
 * the notification is dropped when it still equals the URI of the cached instance.
 */
public class MaybeRenameNotification extends EntityNotificationImpl implements RenameNotification {
    protected String mOldRelativeURI;

    public MaybeRenameNotification(Entity entity, Entity cached) {
        super(null, entity);
        mOldRelativeURI = cached.getURI();
    }

    public String getOldRelativeURI() {
        return mOldRelativeURI;
    }

    public String getOperation() {
        return "RENAME";
    }

    public String toString() {
        return getOperation() + " " + mOldRelativeURI + " to " + getRelativeURI();
    }
}
