/*
 * An action whose perform policy is fixed to "Always". Loading it only sets the restart-container
 * flag on the event.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.pof.admindomain.monitor.build.MutableEvent;
import com.tibco.pof.admindomain.monitor.impl.ContainerEventImpl;

public class RestartAction extends MonitorAction
{
    public RestartAction( String name, String description )
    {
        super( name, description, "Always" );
        return;
    }

    
    public String toXML()
    {
        StringBuffer buf = new StringBuffer();
        buf.append( "<restartaction name=\"" + name + "\">\n" );
        buf.append( super.getXML() );
        buf.append( "</restartaction>\n" );
        return buf.toString();
    }

    
    /**
     * The event must be a ContainerEventImpl, or the cast throws ClassCastException. LogEvent
     * refuses this action when it is added.
     */
    void loadPof( MutableEvent evt )
    {
        ( (ContainerEventImpl)evt ).setRestartContainerOnFailedProcessEvent( true );
        
        return;
    }
}
