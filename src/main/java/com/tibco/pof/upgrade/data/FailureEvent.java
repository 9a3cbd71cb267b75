/*
 * Describes a container failure rule by its failure kind and turns it into a container event in a
 * monitor configuration. loadPof registers a ContainerEventImpl under the rule's name, sets its
 * type code from the failure kind, and then lets the inherited addActions attach the actions.
 * toXML writes the kind, the free-text failure and the inherited content.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.pof.admindomain.monitor.build.MutableContainerEvent;
import com.tibco.pof.admindomain.monitor.build.MutableMonitorConfiguration;
import com.tibco.pof.admindomain.monitor.impl.ContainerEventImpl;

public class FailureEvent extends ComponentEvent
{
    String failureType;
    String failure;

    /**
     * Leaves failure null. loadPof maps the failureType field, so setFailure need not be called
     * before loading.
     */
    public FailureEvent( String name, String failureType )
    {
        this( name, failureType, null );
    }
    
    public FailureEvent( String name, String failureType, String failure )
    {
        super( name );
        this.failure = failure;
        this.failureType = failureType;
        
        return;
    }

        
    public String getFailureType()
    {
        return failureType;
    }

    public String getFailure()
    {
        return failure;
    }
    
    public void setFailure( String val )
    {
        failure = val;
    }

    public void setFailureType( String val )
    {
        failureType = val;
    }

    protected MutableContainerEvent loadPof( 
        MutableMonitorConfiguration monitorCfg 
    )
    {
        MutableContainerEvent event = (MutableContainerEvent) monitorCfg.addEvent( ContainerEventImpl.class, name );
        
        // The type is resolved after addEvent has run. An unrecognized kind therefore throws while
        // the named event is already registered in monitorCfg and has no actions attached.
        event.setType( getFailureType(failureType) );

        addActions( event );
        
        return event;
    }

    /**
     * Maps the four accepted labels to codes 0 through 3 by exact, case-sensitive match; for
     * example "Second Failure" gives 2. Any other label throws IllegalArgumentException. A null
     * label throws NullPointerException from the first equals call.
     */
    static int getFailureType( String failureType )
    {
        if( failureType.equals("Any Failure") )
        {
            return 0;
        }
        else if( failureType.equals("First Failure") )
        {
            return 1;
        }
        else if( failureType.equals("Second Failure") )
        {
            return 2;
        }
        else if( failureType.equals("Subsequent Failure") )
        {
            return 3;
        }
        
        throw new IllegalArgumentException("Unrecognized failure type: " +  failureType );
    }
    
    
    public String toXML()
    {
        StringBuffer buf = new StringBuffer();
        buf.append( "<failureEvent name=\"" + name + "\">\n" );
        buf.append(  "  <failureType>" +  failureType + "</failureType>\n" );
        // failure is never read by loadPof, so it only reaches this XML output.
        buf.append(  "  <failure>" +  failure + "</failure>\n" );
        buf.append( super.getXML() );
        buf.append( "</failureEvent>\n" );
        return buf.toString();
    }

}
