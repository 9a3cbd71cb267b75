package com.tibco.pof.admindomain.monitor;

import com.tibco.pof.entity.Entity;

/**
 * Command settings attached to an event, run when that event occurs.
 */
public interface CommandConfiguration extends Entity {

    /**
     * If true, this command configuration will be performed only for the first of
     * a sequence of repeating events.
     */
    public boolean getPerformForFirstEventOnly();
    
    /**
     * The command that will be carried out when the event this
     * configuration is registered to occurs.
     */
    public String getCommand();

    /**
     * The arguments that will be passed to the command when the event this
     * configuration is registered to occurs.
     */
    public String getArguments();

}
