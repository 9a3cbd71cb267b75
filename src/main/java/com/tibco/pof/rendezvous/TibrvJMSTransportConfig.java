/*
 * Extends the Rendezvous daemon transport config with a JMS-bridged transport built from a daemon
 * list and a session ID. It adds write-only transport, user, password and SSL settings.
 */
package com.tibco.pof.rendezvous;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvJMSTransport;

import java.util.Hashtable;
import java.util.List;

public interface TibrvJMSTransportConfig extends TibrvRvdTransportConfig
{
    static public final String DEFAULT_PORT="7222";
    
    public TibrvJMSTransport getTibrvJMSTransport(List rvdList, String sessionId) throws TibrvException;

    public void setTransport(String transport);

    public void setUser(String user);

    public void setPassword(String password);

    public void setSSL(Hashtable ssl);
}
