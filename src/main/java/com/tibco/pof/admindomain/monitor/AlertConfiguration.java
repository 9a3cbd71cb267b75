package com.tibco.pof.admindomain.monitor;

import com.tibco.pof.entity.Entity;

/**
 * Alert settings attached to an event; one event can hold several, each with its own level and
 * message.
 */
public interface AlertConfiguration extends Entity {

    /**
     * Values returned by getLevel, ordered from low to high.
     */
    public final static int LEVEL_LOW = 0;
    public final static int LEVEL_MEDIUM = 1;
    public final static int LEVEL_HIGH = 2;
    
    /**
     * If true, this alert configuration will be performed only for the first of
     * a sequence of repeating events.
     */
    public boolean getPerformForFirstEventOnly();
    
    /**
     * The level of this action.
     */
    public int getLevel();
    
    /**
     * Text that will be displayed in the monitor interface when the event this
     * configuration is registered to occurs.
     */
    public String getMessage();

}
