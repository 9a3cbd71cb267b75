package com.tibco.sdk.internal;

/**
 * An empty marker interface.
 */

public interface Marker {
}
