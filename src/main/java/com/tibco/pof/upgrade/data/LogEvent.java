/*
 * Defines a log-matching rule whose pattern is stored in escaped form and loaded as the match
 * pattern of a container event. Restart actions are rejected when added. All other actions go to
 * the inherited list, which addActions attaches in loadPof.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.objectrepo.mapper.MapperUtilities;
import com.tibco.pof.admindomain.monitor.build.MutableContainerEvent;
import com.tibco.pof.admindomain.monitor.build.MutableMonitorConfiguration;
import com.tibco.pof.admindomain.monitor.impl.ContainerEventImpl;

public class LogEvent extends ComponentEvent
{
    String match;
    
    public LogEvent( String name, String match )
    {
        super( name );

        // Escaping happens once, here, with the characters listed. getMatch, loadPof and toXML all
        // see the escaped text, while a null pattern is stored as null.
        if( match != null )
        {
            match = MapperUtilities.escape( 
                match, "#<>\"|\\:*?", false
            );
        }

        this.match = match;

        return;
    }

    
    public void addAction( MonitorAction action )
    {
        // The check runs only at add time, so a log event never carries a restart action into
        // loadPof.
        if( action instanceof RestartAction )
        {
            throw new IllegalArgumentException( "May not use restart actions on Log events" );
        }
        
        super.addAction( action );
        return;
    }

    public String getMatch()
    {
        return match;
    }

    protected MutableContainerEvent loadPof( 
        MutableMonitorConfiguration monitorCfg 
    )
    {
        MutableContainerEvent event = (MutableContainerEvent) monitorCfg.addEvent( ContainerEventImpl.class, name );
        
        event.setMatchPatternForLogEvent( match );

        addActions( event );
        
        return event;
    }
    
    public String toXML()
    {
        StringBuffer buf = new StringBuffer();
        buf.append( "<logEvent name=\"" + name + "\">\n" );
        buf.append(  "  <match>" +  match + "</match>\n" );
        buf.append( super.getXML() );
        buf.append( "</logEvent>\n" );
        return buf.toString();
    }

}
