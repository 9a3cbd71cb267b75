/*
 * Implementers supply only getDefaultMode. getMode and getTransportType return that same value
 * unless they are overridden.
 */
package com.tibco.sdk;

/**
 * The transport an endpoint spec is meant for: 0 is the message bus, 1 is JMS, 10 is RPC over the
 * service container.
 */
public interface EndpointMode {
    int getDefaultMode();

    default int getMode() {
        return getDefaultMode();
    }

    default int getTransportType() {
        return getDefaultMode();
    }
}
