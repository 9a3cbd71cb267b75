/*
 * Adds a component session to its application's component registry at construction, and answers
 * every poll for the next event with false without waiting, whatever the timeout.
 */
package com.tibco.sdk.amx;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.events.MSession;

/**
 * Session of a component hosted by a service container. The container pushes inbound messages
 * through MApp.fetchConsumerEvent, so there is nothing to poll here.
 */
public class AmxSession extends MSession {

    public AmxSession(MApp app, String name) {
        super(name);
        this.m_app = app;
        registry = app.getComponentRegistry();
        registry.addComponent(this);
    }

    @Override
    public boolean nextEvent(long timeout) throws MException {
        return false;
    }
}
