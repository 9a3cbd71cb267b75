/*
 * Serves the getPerformanceMetrics info method, reporting message statistics kept by the
 * registry's StatsTracker as one row per endpoint. With an endpoint name it reports just that
 * endpoint. Without one it reports every tracked snapshot, then two total rows: one summing the
 * receiving components and one summing the sending components. Each row's component is looked up
 * in the same registry to decide whether byte figures are shown. Statistics are read before any
 * reset, so the returned numbers cover the interval that the reset ends.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MComponent;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.rpc.MRpcClient;
import com.tibco.sdk.rpc.MRpcServer;
import com.tibco.sdk.tools.StatsSnapshot;
import com.tibco.sdk.tools.StatsSource;
import com.tibco.sdk.tools.StatsTracker;

import java.util.Enumeration;
import java.util.Vector;

final class MStdMethodGetPerformanceMetrics extends MHawkInfoMethod {
    
    /**
     * Supplies both the StatsTracker and the components behind each snapshot label.
     */
    protected MComponentRegistry m_componentRegistry;
    
    //Hawk method getPerformanceMetrics
    final static String M_HAWK_METHOD_NAME = "getPerformanceMetrics";
    final static String M_HAWK_HELP_STRING = "get throughput performance metrics on endpoints";
    final static String M_HAWK_PARAMETER_ENDPOINT_NAME = "Endpoint Name";
    final static String M_HAWK_PARAMETER_ACTIVITY_NAME = "Activity Name";
    final static String M_HAWK_PARAMETER_NUM_MSGS = "Number of Messages";
    final static String M_HAWK_PARAMETER_AVG_MSGS_PER_SEC = "Average Messages per Sec";
    final static String M_HAWK_PARAMETER_AVG_BYTES_PER_SEC = "Average Bytes per Sec";
    final static String M_HAWK_PARAMETER_AVG_BYTES_PER_MSG = "Average Bytes per Message";
    final static String M_HAWK_PARAMETER_MAX_BYTES_PER_MSG = "Max Bytes per Message";
    final static String M_HAWK_PARAMETER_MEASUREMENT_INTERVAL = "Measurement Interval in Sec";
    final static String M_HAWK_PARAMETER_RESET = "Reset";

    public MStdMethodGetPerformanceMetrics (MComponentRegistry registry) throws MException {
        // Activity Name is passed as the final argument, the same column each row is labelled by.
        super (M_HAWK_METHOD_NAME,
               M_HAWK_HELP_STRING,
               getInputParms(), 
               getOutputParms(), 
               M_HAWK_PARAMETER_ACTIVITY_NAME);
               m_componentRegistry = registry;        
               setMonitoredObject(this);
    }
    
    static Vector getInputParms () throws MException {
        Vector parms = new Vector (1);
        parms.addElement (new MHawkStringParameter (M_HAWK_PARAMETER_ENDPOINT_NAME,
                                                    "Endpoint name (default is all)",
                                                    null) );    
        // Reset is limited to the two strings "true" and "false" through this range list.
        Vector range = new Vector (2);
        range.addElement ("true");
        range.addElement ("false");
        parms.addElement (new MHawkStringParameter (M_HAWK_PARAMETER_RESET,
                                                    "Reset metrics (default is true)",
                                                    range,                                 
                                                    null) );      
        return parms;
    }
    
    static Vector getOutputParms () throws MException {
        Vector parms = new Vector (6); 
        parms.addElement (new MHawkStringParameter (M_HAWK_PARAMETER_ACTIVITY_NAME ,
                                                    "name of the activity",
                                                    null) );
        parms.addElement (new MHawkStringParameter (M_HAWK_PARAMETER_NUM_MSGS,
                                                    "Number of Messages for this measurement",                                 
                                                    null) );                                     
        parms.addElement (new MHawkStringParameter (M_HAWK_PARAMETER_AVG_MSGS_PER_SEC,
                                                    "average messages per second",                                 
                                                    null) );                                                                 
        parms.addElement (new MHawkStringParameter (M_HAWK_PARAMETER_AVG_BYTES_PER_SEC,
                                                    "average bytes per sec",                                 
                                                    null) );        
        parms.addElement (new MHawkStringParameter (M_HAWK_PARAMETER_AVG_BYTES_PER_MSG,
                                                    "average bytes per message",                         
                                                    null) );                                             
        parms.addElement (new MHawkStringParameter (M_HAWK_PARAMETER_MAX_BYTES_PER_MSG,
                                                    "maximum bytes per message",                         
                                                    null) );                                         
        parms.addElement (new MHawkStringParameter (M_HAWK_PARAMETER_MEASUREMENT_INTERVAL,
                                                    "measurement interval in millisecond",           
                                                    null) );                                     
        return parms;
    }
    
    MTree getPerformanceMetrics(String endpointName, String reset) {
        StatsTracker perfMon = m_componentRegistry.getPerfMon();
        MTree tree = new MTree(null);
        
        // setup case where a specific endpoint is specified
        if ( endpointName != null && endpointName.trim().length() != 0) {
            // The blank check trims the name, but the original string is passed to getSnapshot and
            // getId, so surrounding spaces stay part of the lookup.
            insertRow(perfMon.getSnapshot(endpointName), tree);
            // Only a null value or exactly "true" resets; "false", "TRUE" or any other text leaves
            // the statistics untouched. Only this endpoint's statistics are reset, found through
            // its id.
            if ( reset == null ||  reset.equals("true") ) {
                perfMon.resetStats(perfMon.getId(endpointName));
            }
            return tree;
        }
        /**********************************************
        Table rows: each endpoint, then Total Received Messages and
        Total Sent Messages.

        Total messages sent is the sum over all RPC clients and publishers.
        Total messages received is the sum over all RPC servers and subscribers.
        **********************************************/
        
        StatsSnapshot totalReceivedSnapshot = new StatsSnapshot();
        // The two accumulators start empty and take the summary labels that name the total rows.
        StatsSnapshot totalSentSnapshot = new StatsSnapshot(); 
        totalReceivedSnapshot.summaryLabel = StatsSnapshot.totalReceivedKey;
        totalSentSnapshot.summaryLabel = StatsSnapshot.totalSentKey;
        
        Enumeration e = perfMon.getSnapshots();
        StatsSnapshot snapshot = null;
    
        // Each snapshot gets its own row whatever its kind. A kind outside the four listed adds to
        // neither total.
        while (e.hasMoreElements()) {
            snapshot = (StatsSnapshot) e.nextElement();
            // component types: 1 RPC server, 2 RPC client, 3 subscriber, 4 publisher
            switch (snapshot.componentType) {
                case StatsSource.KIND_RPC_SERVER:                    
                case StatsSource.KIND_SUBSCRIBER:
                    totalReceivedSnapshot.merge(snapshot);
                    break;
                case StatsSource.KIND_RPC_CLIENT:
                case StatsSource.KIND_PUBLISHER:
                    totalSentSnapshot.merge(snapshot);
                    break;
            }
            insertRow(snapshot, tree);
        }
        // totals summary is at the end.
        insertRow(totalReceivedSnapshot, tree);
        // The received total row comes before the sent total, and both come after every endpoint
        // row.
        insertRow(totalSentSnapshot, tree);
        // Resetting after all rows are built means the returned table still holds the pre-reset
        // figures; the same null-or-"true" rule as above applies.
        if ( reset == null ||  reset.equals("true") ) {
            perfMon.resetAll();
        }
        return tree;
    }

    /**
     * Any exception while classifying or formatting the snapshot is swallowed, so that snapshot
     * gets no row while the rest of the table is still built.
     */
    private void insertRow(StatsSnapshot snapshot, MTree tree) {
        MTree t = new MTree(null);
        try {
            // The snapshot's summary label is used as the component name in the registry. A null
            // result makes the getSession call in the matching case throw, which drops the row.
            MComponent c = m_componentRegistry.getComponent(snapshot.summaryLabel);
            boolean isTibrv = false;
            // Each case casts to the type its kind implies and marks the row when the component's
            // session is an MRvSession. Any other kind leaves the flag false.
            switch (snapshot.componentType ) {
                case StatsSource.KIND_RPC_SERVER:
                    MRpcServer server = (MRpcServer)c;
                    if (server.getSession() instanceof MRvSession)
                        isTibrv = true;
                    break;
                case StatsSource.KIND_RPC_CLIENT:
                    MRpcClient client = (MRpcClient)c;
                    if (client.getSession() instanceof MRvSession) 
                        isTibrv = true;
                    break;
                case StatsSource.KIND_SUBSCRIBER:
                    MSubscriber subscriber = (MSubscriber)c;
                    if (subscriber.getSession() instanceof MRvSession) 
                        isTibrv = true;
                    break;
                case StatsSource.KIND_PUBLISHER:
                    MPublisher publisher = (MPublisher)c;
                    if (publisher.getSession() instanceof MRvSession) 
                        isTibrv = true;
                    break;
            }
            
            t.append(M_HAWK_PARAMETER_ACTIVITY_NAME,  snapshot.summaryLabel);
            // Figures are written as strings; for example, a callCount of 42 becomes "42" and a
            // rate of 2.5 becomes "2.5".
            t.append(M_HAWK_PARAMETER_NUM_MSGS,  new Integer (snapshot.callCount).toString() );
            t.append(M_HAWK_PARAMETER_AVG_MSGS_PER_SEC, new Double (snapshot.ratePerSecond).toString());
            if (!isTibrv) {
                t.append(M_HAWK_PARAMETER_AVG_BYTES_PER_SEC, new Double (snapshot.throughput).toString());
                t.append(M_HAWK_PARAMETER_AVG_BYTES_PER_MSG, new Double (snapshot.averageValue).toString());
                t.append(M_HAWK_PARAMETER_MAX_BYTES_PER_MSG, new Double (snapshot.maxValue).toString());
            } else {
            	// For components whose session is an MRvSession, the three byte columns are
            	// reported as "-1" instead of the snapshot's byte figures.
            	t.append(M_HAWK_PARAMETER_AVG_BYTES_PER_SEC, "-1");
                t.append(M_HAWK_PARAMETER_AVG_BYTES_PER_MSG, "-1");
                t.append(M_HAWK_PARAMETER_MAX_BYTES_PER_MSG, "-1");
            }
            // The interval column is durationMillis divided by StatsSnapshot.millisPerSecond,
            // formatted with Double.toString.
            t.append(M_HAWK_PARAMETER_MEASUREMENT_INTERVAL, new Double(snapshot.durationMillis/StatsSnapshot.millisPerSecond).toString() );
            tree.append(t);
        } catch (Exception e) {
        }
    }


}

//end of file
