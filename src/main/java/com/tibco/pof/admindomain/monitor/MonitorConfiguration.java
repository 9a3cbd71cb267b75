package com.tibco.pof.admindomain.monitor;

import com.tibco.pof.entity.Entity;

import java.util.Collection;

/**
 * Top level container for monitor data: rule bases, monitor events, etc.
 */
public interface MonitorConfiguration extends Entity {
    /**
     * Returns a collection of this configuration's rule bases
     */
    public Collection getRuleBases();

    /**
     * Returns a collection of this configuration's events
     */
    public Collection getEvents();
}
