/*
 * Declares a configurable entity carrying the Rendezvous service, network and daemon settings, all
 * read and written as strings. Each getTibrvRvdTransport overload builds a TibrvRvdTransport from
 * these settings plus a daemon list; the second also takes a session ID. Both may throw
 * TibrvException.
 */
package com.tibco.pof.rendezvous;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.template.Introspectable;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.List;

public interface TibrvRvdTransportConfig extends Introspectable, Entity
{
    public String getService();
    
    public String getNetwork();
    
    public String getDaemon();
    
    public void setService(String service);
    
    public void setNetwork(String network);
    
    public void setDaemon(String rvd);
    
    public TibrvRvdTransport getTibrvRvdTransport(List rvdList) throws TibrvException;

    public TibrvRvdTransport getTibrvRvdTransport(List rvdList, String sessionId) throws TibrvException;
}
