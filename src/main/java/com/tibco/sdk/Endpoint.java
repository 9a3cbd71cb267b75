/*
 * Lifecycle control (start, pause, stop) and listener registration for an event-receiving
 * endpoint. isClosed reports whether it has been closed.
 */
package com.tibco.sdk;

import com.tibco.sdk.events.MEventListener;

import java.util.Enumeration;

/**
 * An endpoint that receives events and hands them to its listeners.
 */
public interface Endpoint {
    void start() throws MException;

    void pause() throws MException;

    void stop() throws MException;

    void setEventListener(MEventListener listener);

    Enumeration getListeners();

    MEventListener removeListener(MEventListener listener);

    boolean isClosed();

    Object getContext();
}
