/*
 * Wraps the inherited RPC message handling in start and end marks on the performance monitor,
 * keyed by the inherited perfId.
 */
package com.tibco.sdk.amx;

import com.tibco.sdk.MException;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MEvent;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.rpc.MRpcServer;
import com.tibco.sdk.tools.StatsTracker;

/**
 * Container endpoint of an RPC server; it records the time spent on each request with the
 * performance monitor when one is running.
 */
public class PerfMonRpcServer extends RpcSubscriber {

    public PerfMonRpcServer(MRpcServer server, MSession session, MEndpointSpec spec) throws MException {
        super(server, session, spec, true);
    }

    @Override
    public MEvent onMessage(Envelope message, String sender, ReplySink replySink) {
        // The monitor is read once per message, so the start and end marks always go to the same
        // monitor even if the registry's monitor changes meanwhile. Without a monitor, startTime
        // stays 0.0 and is never passed on.
        StatsTracker perfMon = registry.getPerfMon();
        double startTime = 0.0;
        if (perfMon != null) {
            startTime = perfMon.markStart(perfId);
        }
        MEvent evt = super.onMessage(message, sender, replySink);
        if (perfMon != null) {
            perfMon.markEnd(perfId, startTime);
        }
        return evt;
    }
}
