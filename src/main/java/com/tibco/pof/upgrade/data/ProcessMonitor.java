/*
 * A monitor of type "process". It loads as a machine event with type code 2 and renders as a
 * processmonitor element around the shared monitor XML.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.objectrepo.NotAllowedException;
import com.tibco.pof.admindomain.monitor.build.MutableMonitorConfiguration;
import com.tibco.pof.admindomain.monitor.impl.MachineEventImpl;

public class ProcessMonitor extends Monitor
{
    public ProcessMonitor( 
        String name, 
        String machine 
    )
    {
        super(name, "process", machine);        
    }
    
    /**
     * Package-private; leaves name and machine null.
     */
    ProcessMonitor()
    {
        super("process");
    }

    public String toXML()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(  "<processmonitor name=\"" + name + "\">\n" );
        buf.append( super.getXMLString() );
        buf.append(  "</processmonitor>\n" );
        return buf.toString();
    }
    
    public MachineEventImpl loadPOF(MutableMonitorConfiguration monitorCfg)
        throws NotAllowedException
    {
        MachineEventImpl rule = super.loadPOF( monitorCfg );
        // The type is set after the base method has already loaded the actions into the rule.
        rule.setType( 2 );
        
        return rule;
    }
}
