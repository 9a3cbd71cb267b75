/*
 * Base for machine monitoring rules, each holding a name, type, machine, description, trigger
 * condition and an ordered list of actions. loadPOF adds a MachineEventImpl named after the rule
 * to a monitor configuration and sets its description, comparator code and trigger value. It then
 * has each action write itself into that event. getXMLString renders the shared fields for the
 * subclasses' toXML.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.objectrepo.NotAllowedException;
import com.tibco.pof.admindomain.monitor.build.MutableMonitorConfiguration;
import com.tibco.pof.admindomain.monitor.impl.MachineEventImpl;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class Monitor
{
    public Monitor( 
        String val, 
        String type,
        String machineName
    )
    {
        name = val;
        this.type = type;
        machine = machineName;
        
        return;
    }

    /**
     * Leaves name, machine and description null, and loadPOF passes that null name to addEvent.
     */
    protected Monitor( String type )
    {
        this.type = type;
        return;
    }

    public String getDescription()
    {
        return description;
    }
    
    public void setDescription( String description )
    {
        this.description = description;
    }
    
    public ArrayList getActions()
    {
        return actions;
    }
    
    public void setActions( ArrayList actions )
    {
        this.actions = actions;
    }

    public void addAction( MonitorAction ma )
    {
        actions.add( ma );
        return;
    }

    public String getName()
    {
        return name;
    }
    
    
    public String getOperator()
    {
        return operator;
    }
    
    
    public int getTriggerVal()
    {
        return triggerVal;
    }

    
    public String getType()
    {
        return type;
    }


    /**
     * Sets the trigger value and operator together; the defaults are 0 and ">".
     */
    public void setCondition( int val, String operator )
    {
        triggerVal = val;
        this.operator = operator;
        return;
    }

    
    public void setOperator( String operator )
    {
        this.operator = operator;
    }

    
    public void setTriggerVal( int triggerVal )
    {
        this.triggerVal = triggerVal;
    }

    
    public String getMachine()
    {
        return machine;
    }


    public abstract String toXML();  
    
    public MachineEventImpl loadPOF( MutableMonitorConfiguration monitorCfg ) 
        throws NotAllowedException
    {
        MachineEventImpl rule = 
            (MachineEventImpl) monitorCfg.addEvent( MachineEventImpl.class, getName() );
        
        //set rule attributes
        rule.setDescription( description );
        rule.setComparator( toComparator(getOperator()));
        rule.setValue( getTriggerVal() );
         
        //loads actions        
        MonitorAction ma;
        
        // Actions load in list order, after the comparator and value are set. Each element must be
        // a MonitorAction or the cast throws.
        for( Iterator it = actions.iterator(); it.hasNext(); )
        {
            ma = (MonitorAction) it.next();
            ma.loadPof( rule ); 
        }
        return rule;
    } 
    
    /**
     * Maps the operator text to a comparator code: "==" gives 0, "!=" 1, ">" 2, ">=" 3, "<" 4 and
     * "<=" 5. null also gives 0. Matching is exact, so any other text, such as "=>" or " >", gives
     * -1.
     */
    private int toComparator( String operator ) 
    {
        if( null == operator )
        {
            return 0;
        }
        
        if( operator.equals("==") )
        {
            return 0;
        }
        
        if( operator.equals("!=") )
        {
            return 1;
        }
        
        if( operator.equals(">") )
        {
            return 2;
        }
        
        if( operator.equals(">=") )
        {
            return 3;
        }
        
        if( operator.equals("<") )
        {
            return 4;
        }
        
        if( operator.equals("<=") )
        {
            return 5;
        }
        
        return -1;
    }

    protected String getXMLString()
    {
        // An unset description or operator prints as "null". The capacity of 200 only sizes the
        // buffer.
        StringBuffer buf = new StringBuffer(200);
        buf.append( "  <machine>" +  machine + "</machine>\n" );
        buf.append( "  <description>" + description + "</description>\n" );
        buf.append( "  <triggerVal>" + triggerVal + "</triggerVal>\n" );
        buf.append( "  <operator>" + operator + "</operator>\n" );
        buf.append( "  <actions>\n" );
        {
            MonitorAction a;
            
            for( Iterator it = actions.iterator(); it.hasNext(); )
            {
                a = (MonitorAction) it.next();
                buf.append( a.toXML() );
            }
        }
        buf.append( "  </actions>\n" );        
        
        return buf.toString();
    }
    
    //shared fields.
    String name;
    String type;
    String machine;
    String description;
    /**
     * The default operator ">" maps to comparator code 2 until setCondition or setOperator changes
     * it.
     */
    int triggerVal = 0;
    String operator = ">";
    ArrayList actions = new ArrayList();
}
