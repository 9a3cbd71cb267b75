/*
 * Passes an RPC server's incoming JMS messages to the JmsSubscriber handling and times each one.
 * When the registry has a performance monitor, handleMessage brackets the superclass call with
 * markStart and markEnd.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.MException;
import com.tibco.sdk.tools.StatsTracker;

/**
 * JMS Implementation of the RpcServerEndpoint.
 * 
 */
public class JmsRpcServerEndpoint extends JmsSubscriber {

    public JmsRpcServerEndpoint(com.tibco.sdk.rpc.MRpcServer rpcServer, com.tibco.sdk.events.MSession session,
            com.tibco.sdk.events.MEndpointSpec epSpec) throws MException {
        super(rpcServer, session, epSpec, true);

    }

    @Override
    public void handleMessage(javax.jms.Message message) {

        // check for perfmon & start a measurement
        StatsTracker perfMon = registry.getPerfMon();
        // The value from markStart is handed to markEnd to pair the two calls; with no monitor it
        // stays 0.0 and is unused.
        double startTime = 0.0;
        if (perfMon != null) {
            
            startTime = perfMon.markStart(perfMonId);
        }

        super.handleMessage(message);

        if (perfMon != null) {

            perfMon.markEnd(perfMonId, startTime);
        }

    }

}
