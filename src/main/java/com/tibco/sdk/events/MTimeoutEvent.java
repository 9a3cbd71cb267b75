package com.tibco.sdk.events;

/**
 * An event signalling a timeout.
 */

public class MTimeoutEvent extends MEvent {
    public MTimeoutEvent(Object source) {
        super(source);
    }
}
