package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.tools.MSink;
import com.tibco.sdk.tools.MTrace;

import java.util.Vector;

/**
    standard action method.
    <p/>this class is for internal use.
*/
class MStdMethodActivateTraceRole extends MHawkActionMethod
{
    MApp    m_app;

    static final String M_HAWK_METHOD_NAME = "activateTraceRole";
    static final String M_HAWK_HELP_STRING = "adds mapping for a role to a sink";
    static final String M_HAWK_SINK_NAME   = "Sink Name";
    static final String M_HAWK_ROLE_NAME   = "Role Name";

 

    /*=======================================================================*\
    |  constructors and overrides
    \*=======================================================================*/
    /** constructs an action method.
        (for internal use.)
    */
    public MStdMethodActivateTraceRole(MApp app) throws MException
    {
        // getInputParms is static because it runs inside the super call, before any instance field
        // exists.
        super(M_HAWK_METHOD_NAME,M_HAWK_HELP_STRING,getInputParms());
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

        // These four names are the choices offered for the role parameter; the method below still
        // accepts any non-blank role.
        Vector roleValues = new Vector(4);
        roleValues.addElement("warnRole");
        roleValues.addElement("errorRole");
        roleValues.addElement("debugRole");
        roleValues.addElement("infoRole");
        inParms.addElement(new MHawkStringParameter(M_HAWK_ROLE_NAME,  "Name of a role", roleValues, null));

        return inParms;

    }

    /** activateTraceRole
        (for internal use.)
        @param sinkname, name of the sink to be activated
        @param rolename, name of the role to be activated
    */
    public void activateTraceRole(String sinkname, String rolename) throws MException
    {
        // Both arguments are trimmed first, so a null argument throws NullPointerException before
        // any check here, and whitespace-only names count as empty.
        String  role = rolename.trim();
        String  theSink    = sinkname.trim();

        String  temp;

        if ( theSink.length() == 0 )
            { temp = M_HAWK_SINK_NAME;
              throw new MHawkException("AESDKJ-0409",temp);
            }

        String sinkName = theSink;
     
        MSink sinkComp;
        // The cast assumes the component with this name is a sink; any other component type throws
        // ClassCastException here.
        sinkComp = (MSink) m_app.getComponentByName(sinkName);

        if ( sinkComp == null )
        {
            throw new MHawkException("AESDKJ-0418",
                sinkname + '(' + M_HAWK_SINK_NAME + ')',
                M_HAWK_METHOD_NAME);
        }

        MTrace sts = m_app.getTrace();


        // The role is checked only after the sink lookup, so a bad sink is reported ahead of an
        // empty role.
        if ( role.length() == 0 )
            { temp = M_HAWK_ROLE_NAME;
              throw new MHawkException("AESDKJ-0409",temp);
            }

        // Nothing is mapped until every check above has passed, so a failed call leaves the trace
        // unchanged.
        sts.addMapping(role, sinkComp);
    }
}
