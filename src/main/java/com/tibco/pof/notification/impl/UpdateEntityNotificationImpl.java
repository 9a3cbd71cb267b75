/*
 * Entity notification whose operation is "UPDATE"; every constructor delegates to
 * EntityNotificationImpl.
 */
package com.tibco.pof.notification.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.notification.UpdateEntityNotification;

public class UpdateEntityNotificationImpl extends EntityNotificationImpl implements UpdateEntityNotification {
    public UpdateEntityNotificationImpl(EntityStore es, String uri, Class c, String relativeURI) {
        super(es, uri, c, relativeURI);
    }

    public UpdateEntityNotificationImpl(EntityStore es, String uri) {
        super(es, uri);
    }
    
    public UpdateEntityNotificationImpl(EntityStore es, Entity e) {
        super(es, e);
    }
    
    /**
     * Constant for every instance, whichever constructor built it.
     */
    public String getOperation() {
        return "UPDATE";
    }

}
