package com.tibco.sdk;

/**
 * Marker for the objects that carry a publisher's messages over one transport.
 */
public interface MessageHandler {
}
