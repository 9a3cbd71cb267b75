package com.tibco.sdk.jms;

import com.tibco.sdk.MException;
import com.tibco.sdk.rpc.MRpcClient;

import javax.jms.TextMessage;

/**
 * JMS subscriber that receives the replies for an RPC client.
 */
public class JmsRpcClientEndpoint extends com.tibco.sdk.jms.JmsSubscriber {
    protected MRpcClient rpcClient;
    
    

    public JmsRpcClientEndpoint(com.tibco.sdk.rpc.RpcSubscriber subscriber,
                                       com.tibco.sdk.events.MSession session, com.tibco.sdk.events.MEndpointSpec epSpec)
            throws MException
    {
        super(subscriber, session, epSpec, true);
    }
    
    /**
     * Sets the RPC client whose replies this endpoint handles.
     * 
     * @param rpcClient the client
     */
    public void setRpcClient(MRpcClient rpcClient) {
        
        this.rpcClient = rpcClient; 
        
    }

   
    
    /**
     * Handles exactly one reply. After the message is processed and counted, the event source is
     * deactivated, removed and cleared. setRpcClient must have been called first.
     */
    public void handleReply(TextMessage message) {
        
        super.handleMessage( message );  // handle the message rec
        
        rpcClient.incrementNumReplies();  // increment the state of the RPC
        
        // A failing deactivate is ignored so that remove still runs.
        try {
            eventSource.deactivate();
        } catch (Exception e) {}
        eventSource.remove();
        eventSource = null;
        
    }

}
