/*
 * Plain holder whose public fields are filled by the caller and read when the session opens
 * connections. It checks nothing; for reply sessions, connFactoryType 2 selects a topic session
 * and any other value a queue session.
 */
package com.tibco.sdk.jms;

import java.util.Hashtable;

import javax.naming.InitialContext;

/**
 * Holder of the settings used to connect a JMS session: either a JNDI context with a connection
 * factory name, or a server URL with the factory type (1 queue, 2 topic).
 */
public class MJmsConnectionSpec {
    public boolean isUsingJndi;
    public InitialContext initialCtx;
    public String serverUrl;
    public String connFactoryName;
    public int connFactoryType;
    public String connUsername;
    public String connPassword;
    /**
     * The client id set on the connections, needed by durable subscribers.
     */
    public String jndiName;
    public Hashtable envParameters;

    public MJmsConnectionSpec() {
    }
}
