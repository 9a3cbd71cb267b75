/*
 * Adds the previous relative URI, so a listener can map the old location to the new one.
 */
package com.tibco.pof.notification;

/**
 * Notification of an object moved from its old relative URI to the one given by getRelativeURI.
 */
public interface RenameNotification extends Notification {
    public String getOldRelativeURI();
}
