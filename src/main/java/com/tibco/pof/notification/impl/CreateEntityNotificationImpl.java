/*
 * Creation record for an entity; it reuses the lazy loading of EntityNotificationImpl and only
 * fixes the operation name. It is built from a URI, with the entity loaded later, or from an
 * entity already in hand.
 */
package com.tibco.pof.notification.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.notification.CreateEntityNotification;

/**
 * Entity notification whose operation is always "CREATE".
 */
public class CreateEntityNotificationImpl extends EntityNotificationImpl implements CreateEntityNotification {
    public CreateEntityNotificationImpl(EntityStore es, String uri) {
        super(es, uri);
    }

    public CreateEntityNotificationImpl(EntityStore es, Entity e) {
        super(es, e);
    }

    public String getOperation() {
        return "CREATE";
    }
}
