/*
 * The base contract of every change record: the object's relative URI and the operation name that
 * classifies the change.
 */
package com.tibco.pof.notification;

/**
 * A change to one object of a store, named by its relative URI, within a transaction.
 */
public interface Notification {
    public String getRelativeURI();

    /**
     * "CREATE", "UPDATE", "DELETE" or "RENAME".
     */
    public String getOperation();
}
