/*
 * Collects the change records of one transaction for listeners. Notifications are appended in
 * order and can be filtered by class or looked up by relative URI or by entity.
 * updateNotifications lets a caller rebind records after an entity's ID changes. The commit number
 * is set by the owner, and its getter may refuse with UnsupportedOperationException.
 */
package com.tibco.pof.notification;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;

import java.util.Collection;
import java.util.List;

/**
 * The notifications of one transaction, in the order they were added.
 */
public interface TransactionNotification {
    public boolean add(Notification notification);

    public boolean addAll(Collection notifications);

    public void updateNotifications(Entity entity, String originalID);

    public String getTransactionID();

    public List getNotifications();

    public List getNotifications(Class clazz);

    public Notification getNotification(String relativeURI);

    public Notification getNotification(Entity entity);

    public AuthenticationContext getAuthenticationContext();

    public boolean isLocal();

    public void removeNotification(String relativeURI);

    public EntityDomain getDomain();

    public int getCommitNumber() throws UnsupportedOperationException;

    public void setCommitNumber(int commitNumber);
}
