/*
 * Reports per-server request latency statistics as a table and clears those statistics after each
 * read, so each call covers activity since the previous one. The constructor registers the method
 * name, the single optional input and the four output columns built by the two static helpers,
 * then makes the object its own monitored object. getServerLatency reads snapshots from the
 * registry's StatsTracker. insertRow turns each snapshot into one row, keyed by the same label
 * constants that name the output columns.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.tools.StatsSnapshot;
import com.tibco.sdk.tools.StatsTracker;

import java.util.Enumeration;
import java.util.Vector;

/**
 * @exclude from public documentation
 */
final class MStdMethodGetServerLatency extends MHawkInfoMethod
{
    /**
     * Source of the StatsTracker read on every call; set once in the constructor.
     */
    protected MComponentRegistry m_componentRegistry;

    static final String M_HAWK_METHOD_NAME = "getServerLatency";
    static final String M_HAWK_HELP_STRING = "retrieves MRpcServer latency performance metrics";

    /**
     * These labels name the declared parameters and are also the keys appended to each result row,
     * so changing a constant changes both sides together.
     */
    static final String M_HAWK_PARAMETER_SERVER_NAME = "Server Name";
    static final String M_HAWK_PARAMETER_NUM_REQ = "Number of Requests";
    static final String M_HAWK_PARAMETER_AVG_SEC_PER_REQ = "Average Seconds per Request";
    static final String M_HAWK_PARAMETER_MAX_SEC_PER_REQ = "Max Seconds per Request";

    /**
     * @exclude
     */
    public MStdMethodGetServerLatency( MComponentRegistry par_componentRegistry )
          throws MException
    {
          // Server Name is passed as the grouping attribute, matching the first output column.
          super( M_HAWK_METHOD_NAME, M_HAWK_HELP_STRING, getInputParms(), getOutputParms(), M_HAWK_PARAMETER_SERVER_NAME );

          this.m_componentRegistry = par_componentRegistry;
          this.setMonitoredObject( this );
    }

    static Vector getInputParms()
            throws MException
    {
        Vector parms = new Vector( 1 );

        MHawkStringParameter serverName =
                new MHawkStringParameter( M_HAWK_PARAMETER_SERVER_NAME, "name of the server (default is all)", null );
        parms.addElement( serverName );

        return parms;
    }

    static Vector getOutputParms()
            throws MException
    {
        Vector parms = new Vector( 4 );

        MHawkStringParameter name = new MHawkStringParameter( M_HAWK_PARAMETER_SERVER_NAME, "name of the activity", null );
        parms.addElement( name );

        MHawkIntegerParameter numRequests = new MHawkIntegerParameter( M_HAWK_PARAMETER_NUM_REQ, "Number of requests for this measurement", null );
        parms.addElement( numRequests );

        MHawkRealParameter avgTime = new MHawkRealParameter( M_HAWK_PARAMETER_AVG_SEC_PER_REQ, "average seconds per request", null );
        parms.addElement( avgTime );

        MHawkRealParameter maxTime = new MHawkRealParameter( M_HAWK_PARAMETER_MAX_SEC_PER_REQ, "maximum seconds per request", null );
        parms.addElement( maxTime );

        return parms;
    }

    /**
     * @exclude
     */
    public MTree getServerLatency(String par_serverName)
            throws MException
    {
        MTree resultTbl = new MTree(null);

        StatsTracker myStatsTracker = m_componentRegistry.getPerfMon();

        if (par_serverName != null && par_serverName.trim().length() != 0)
        {
            // The snapshot is taken before the reset so it still holds what was gathered since the
            // last call; swapping the two steps would report the freshly reset values.
            StatsSnapshot snapshot = myStatsTracker.getSnapshot(par_serverName);
            // reset statistics after extraction
            myStatsTracker.resetStats(myStatsTracker.getId(par_serverName));

            insertRow(snapshot, resultTbl);
        } else
        {
            StatsSnapshot snapshot = null;
            StatsSnapshot summaryRecord = new StatsSnapshot();

            // Only snapshots with componentType 1 are merged into this aggregate, yet every
            // snapshot still gets its own row; for example two snapshots of type 1 and one of type
            // 2 give four rows, the last being the merge of the first two.
            summaryRecord.summaryLabel = StatsSnapshot.totalServersKey;
            int totalReqCount = 0;

            Enumeration enumeration = myStatsTracker.getSnapshots();
            while (enumeration.hasMoreElements())
            {
                snapshot = (StatsSnapshot) enumeration.nextElement();
                if (snapshot.componentType == 1)
                {
                  summaryRecord.merge(snapshot);
                }

                insertRow(snapshot, resultTbl);
            }

            // The summary row is appended after every per-snapshot row, so it is always last in
            // the table.
            insertRow(summaryRecord, resultTbl);

            // reset statistics after extraction
            myStatsTracker.resetAll();
        }

        return resultTbl;
    }

    private void insertRow(StatsSnapshot snapshot, MTree resultTbl)
    {
        // The row is built in its own tree and appended to resultTbl only after all four fields
        // succeed; an exception on any field leaves that row out, and the call still returns the
        // other rows.
        MTree tmpTree = new MTree(null);
        try
        {
            tmpTree.append(M_HAWK_PARAMETER_SERVER_NAME, snapshot.summaryLabel);
            tmpTree.append(M_HAWK_PARAMETER_NUM_REQ, new Integer(snapshot.sampleCount));
            tmpTree.append(M_HAWK_PARAMETER_AVG_SEC_PER_REQ, new Double(snapshot.averageDuration));
            tmpTree.append(M_HAWK_PARAMETER_MAX_SEC_PER_REQ, new Double(snapshot.maxDuration));
            resultTbl.append(tmpTree);
        } catch (Exception mex)
        {
        }
    }
}
