/*
 * Answers a status query with one row describing the running application: its instance and
 * application names, uptime, message counts, error counts, process ID and host. Passing null as
 * the grouping attribute makes the result a single flat row rather than a table of rows. getStatus
 * fills the columns declared in getOutputParms in the same order. It reads them from the
 * application's properties, session settings, component registry and trace.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MAppProperties;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.internal.SessionConfig;

import java.util.Vector;

class MStdMethodGetStatus extends MHawkInfoMethod
{
    /**
     * Application whose properties, settings, registry and trace are read on each call; set once
     * in the constructor.
     */
    MApp app;

    /**
     * The method name is the same as the public getStatus method below.
     */
    private static final String methodName = "getStatus";
    private static final String instanceIdLabel = "Instance ID";
    private static final String adapterNameLabel = "Adapter Name";
    private static final String uptimeLabel = "Uptime";
    private static final String messagesReceivedLabel = "Messages Received";
    private static final String messagesSentLabel = "Messages Sent";
    private static final String newErrorsLabel = "New Errors";
    private static final String totalErrorsLabel = "Total Errors";
    private static final String processIdLabel = "Process ID";
    private static final String hostLabel = "Host";

    public MStdMethodGetStatus( MApp par_app )
        throws MException
    {
        super( methodName,
               "Retrieve basic status info",
               getInputParms(),
               getOutputParms(),
               null ); // no grouping atr, do a single row

        this.app = par_app ;

        // must always call this
        this.setMonitoredObject( this );
    }

    static Vector getInputParms()
        throws MException
    {
        // Null declares that the method takes no input.
        return null;
    }

    static Vector getOutputParms()
        throws MException
    {
        // build a list of return values (one per return row)
        Vector parms = new Vector( 9 ) ;

        // Nine parameters are added in the order getStatus later appends values, matching the
        // vector's initial capacity.
        MHawkStringParameter tmpStr =
            new MHawkStringParameter( instanceIdLabel, "Name of the adapter instance", null ) ;
        parms.addElement( tmpStr );

        tmpStr =
            new MHawkStringParameter( adapterNameLabel, "Name of the adapter application", null ) ;
        parms.addElement( tmpStr );

        MHawkIntegerParameter uptime =
            new MHawkIntegerParameter( uptimeLabel, "Number of seconds elapsed since startup", null ) ;
        parms.addElement( uptime );

        MHawkIntegerParameter received =
            new MHawkIntegerParameter( messagesReceivedLabel, "Number of RV messages received", null ) ;
        parms.addElement( received );

        MHawkIntegerParameter sent =
            new MHawkIntegerParameter( messagesSentLabel, "Number of RV messages sent", null ) ;
        parms.addElement( sent );

        MHawkIntegerParameter newErrors =
            new MHawkIntegerParameter( newErrorsLabel, "Number of errors since this method last invoked", null ) ;
        parms.addElement( newErrors );

        MHawkIntegerParameter totalErrors =
            new MHawkIntegerParameter( totalErrorsLabel, "Number of errors since startup", null ) ;
        parms.addElement( totalErrors );

        MHawkIntegerParameter pid =
            new MHawkIntegerParameter( processIdLabel, "Process ID set by adapter", null ) ;
        parms.addElement( pid );

        tmpStr =
            new MHawkStringParameter( hostLabel, "Name of machine where this app running", null ) ;
        parms.addElement( tmpStr );

        return parms;
    }

    public MTree getStatus()
        throws MException
    {
        MTree  tbl = new MTree( null ) ;

        MAppProperties params = this.app.getAppParameters();
        // create one row
        tbl.append( instanceIdLabel, params.getAppInstanceId() );
        tbl.append( adapterNameLabel, params.getAppName() );

        SessionConfig sessionParams = this.app.getSettings();

        MComponentRegistry registry = this.app.getComponentRegistry();

        // The counters come from three sources: uptime from the session settings, message totals
        // from the component registry, and both error counts from the trace.
        tbl.append( uptimeLabel, new Integer( sessionParams.getUptimeSeconds() ));
        tbl.append( messagesReceivedLabel, new Integer( registry.getTotalMessagesReceived() ));
        tbl.append( messagesSentLabel, new Integer( registry.getTotalMessagesSent() ));
        tbl.append( newErrorsLabel, new Integer( app.getTrace().getNewErrosSinceLastCall() ) ) ;
        tbl.append( totalErrorsLabel, new Integer( app.getTrace().getTotalErros() ) ) ;

        // The process ID comes only from this system property; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException, which propagates out of getStatus instead
        // of producing a row.
        String pidStr = System.getProperty( "application.processid" );

        if ( pidStr != null )
            tbl.append( processIdLabel, Integer.parseInt( pidStr )) ;
        else
            tbl.append( processIdLabel, -1 ) ; // (-1) means pid not set
        // Host is appended last to keep the row in the same order as the declared outputs.
        tbl.append( hostLabel, sessionParams.getHostName() );

        return tbl;
    }
}
