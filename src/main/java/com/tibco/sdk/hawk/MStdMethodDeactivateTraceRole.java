/*
 * Implements the Hawk action method "deactivateTraceRole", which detaches a sink from a trace role
 * in the application's trace. The constructor passes the method name, help text and two string
 * inputs to MHawkActionMethod, and registers this instance as the monitored object. At invocation,
 * deactivateTraceRole checks its inputs in a fixed order: blank role, unknown role, blank sink,
 * unknown sink. It then removes the sink from that role.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.tools.MRole;
import com.tibco.sdk.tools.MTrace;

import java.util.Vector;

/**
    standard action method.
    <p/>this class is for internal use.
*/
class MStdMethodDeactivateTraceRole extends MHawkActionMethod
{
    MApp    m_app;
    static final String M_HAWK_METHOD_NAME = "deactivateTraceRole";
    static final String M_HAWK_HELP_STRING = "removes mapping for a role to sink";
    static final String M_HAWK_SINK_NAME   = "Sink Name";
    static final String M_HAWK_ROLE_NAME   = "Role Name";

 

    /*=======================================================================*\
    |  constructors and overrides
    \*=======================================================================*/
    /** constructs an action method.
        (for internal use.)
    */
    public MStdMethodDeactivateTraceRole(MApp app) throws MException
    {
        super(M_HAWK_METHOD_NAME,M_HAWK_HELP_STRING, getInputParms() );
        m_app = app;
        Object monitoredObj = this;

        setMonitoredObject(monitoredObj);  //used for monitoring method invocation
    }

    /** get list of input parameters.
        (for internal use.)
    */
    static Vector getInputParms() throws MException 
    {
        Vector inParms = new Vector(2);
        
        inParms.addElement(new MHawkStringParameter(M_HAWK_SINK_NAME, "Name of a sink", null));

        // The four role names are offered as the choices of the "Role Name" input; the sink name
        // takes any string.
        Vector roleValues = new Vector(4);
        roleValues.addElement("warnRole");
        roleValues.addElement("errorRole");
        roleValues.addElement("debugRole");
        roleValues.addElement("infoRole");
        inParms.addElement(new MHawkStringParameter(M_HAWK_ROLE_NAME,  "Name of a role", roleValues, null));

        return inParms;

    }

    /** deactivateTraceRole
        (for internal use.)
        @param sinkname, name of the sink to be deactivated
        @param rolename, name of the role to be deactivated
    */
    public void deactivateTraceRole(String sinkname, String rolename) throws MException
    {
        // The trace is fetched first because both the role and the sink are looked up through it.
        MTrace sts = m_app.getTrace();

        // Inputs are trimmed, so a value of only spaces counts as empty and fails the length
        // checks below.
        String  role = rolename.trim();
        String  theSink    = sinkname.trim();
        String  temp;

        if ( role.length() == 0 )
            { temp = M_HAWK_ROLE_NAME;
              throw new MHawkException("AESDKJ-0409",temp);
            }

        // The role is resolved before the sink is checked, so an unknown role is reported even
        // when the sink name is blank.
        MRole sRole = sts.getRole(role);
        if ( null == sRole)
        {
            throw new MHawkException("AESDKJ-0418",
                rolename + '(' + M_HAWK_ROLE_NAME + ')',
                M_HAWK_METHOD_NAME);
        }

        if ( theSink.length() == 0 )
            { temp = M_HAWK_SINK_NAME;
              throw new MHawkException("AESDKJ-0409",temp);
            }

        String sinkName = theSink;
     

        // The sink is looked up among the trace's sinks, not in the component registry that
        // activateTraceRole uses, and the error text quotes the untrimmed name.
        if ( null == sts.getSink(sinkName))
        {
            throw new MHawkException("AESDKJ-0418",
                sinkname + '(' + M_HAWK_SINK_NAME + ')',
                M_HAWK_METHOD_NAME);
        }

        // Only the role-to-sink mapping is removed; the sink itself stays registered with the
        // trace.
        sRole.removeSink(sinkName);

    }
}
