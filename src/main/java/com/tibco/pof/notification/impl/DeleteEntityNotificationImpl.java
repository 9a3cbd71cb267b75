/*
 * Deletion record for an entity that only fixes the operation name. A cache can attach the
 * instance from before the delete through setCachedEntity, and getEntity returns it when the store
 * read finds nothing.
 */
package com.tibco.pof.notification.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.notification.DeleteEntityNotification;

/**
 * Entity notification whose operation is always "DELETE".
 */
public class DeleteEntityNotificationImpl extends EntityNotificationImpl implements DeleteEntityNotification {
    public DeleteEntityNotificationImpl(EntityStore es, String uri) {
        super(es, uri);
    }

    public DeleteEntityNotificationImpl(EntityStore es, Entity e) {
        super(es, e);
    }

    public String getOperation() {
        return "DELETE";
    }
}
