/*
 * Lazily creates, starts and caches one topic connection and one queue connection from a single
 * connection spec. Each getter first obtains a connection factory and keeps it for later calls.
 * The factory comes from a JNDI lookup or is built from the server URL. The getter then creates
 * the connection, with or without credentials, sets its client ID and starts it. A connection that
 * fails to start is closed and forgotten, so the next call retries from the cached factory. close
 * shuts both cached connections, and no method here synchronizes, so concurrent callers sharing
 * one holder race on these fields.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.tools.MTrace;

import javax.jms.ConnectionFactory;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * Connection cache. This class holds just one JMS TopicConnection
 * and one QueueConnection, created as needed from the
 * MJmsConnectionSpec it was built with.
 * 
 */
class JmsConnectionHolder {

    // Only keeps one TopicConnection or one QueueConnection
    
    private TopicConnection topicConnection;
    /**
     * Kept apart from the connection so that a failed start does not repeat the factory lookup on
     * the next call.
     */
    private TopicConnectionFactory topicConnectionFactory;
    
    private QueueConnection queueConnection;
    private QueueConnectionFactory queueConnectionFactory;

    
    private MJmsConnectionSpec connSpec;
    
    public JmsConnectionHolder(MJmsConnectionSpec spec ) {
        
        connSpec = spec;
        
    }
    
    public TopicConnection getTopicConnection() throws javax.jms.JMSException, javax.naming.NamingException {
        
        if ( topicConnection == null ) {
            
           if (topicConnectionFactory == null) {
               // The factory comes from connFactoryType or from whatever the JNDI name resolves
               // to, and it must be a TopicConnectionFactory or this cast fails.
               topicConnectionFactory = (TopicConnectionFactory)lookupConnectionFactory(connSpec.connFactoryName);
           }
            
           // A null username selects the no-credentials overload; any non-null username is sent
           // together with the password.
           if (connSpec.connUsername == null) {
               topicConnection = topicConnectionFactory.createTopicConnection();
           }
           else {
               topicConnection = topicConnectionFactory.createTopicConnection(connSpec.connUsername,
                                                                                  connSpec.connPassword);
           }
            
           try {
               // JMS allows setClientID only before the connection is otherwise used, so it comes
               // before start; a null or empty jndiName leaves the client ID to the provider.
               if (connSpec.jndiName != null && ! connSpec.jndiName.equals("")) {
                   topicConnection.setClientID(connSpec.jndiName); // for durables
               }  
                
               topicConnection.start();
           }
           catch (javax.jms.JMSException e) {
               // Clearing the field after closing keeps a half-built connection from being
               // returned later, and the original exception is rethrown to the caller.
               closeFailed(topicConnection);
               topicConnection = null;
               throw e;
           }
        }
        
        return topicConnection;
    }

    /** Closes a connection that failed to start; a failure to close it is only traced. */
    private static void closeFailed(javax.jms.Connection connection) {
        try {
            connection.close();
        } catch (javax.jms.JMSException closeEx) {
            MTrace.getDefaultTrace().stackTrace(closeEx);
        }
    }

    /**
     * Mirrors getTopicConnection for queues, with its own cached factory and connection.
     */
    public QueueConnection getQueueConnection() throws javax.jms.JMSException, javax.naming.NamingException {
        
        if ( queueConnection == null ) {
            
           if (queueConnectionFactory == null) {
               queueConnectionFactory = (QueueConnectionFactory)lookupConnectionFactory(connSpec.connFactoryName);
           }
            
           if (connSpec.connUsername == null) {
               queueConnection = queueConnectionFactory.createQueueConnection();
           }
           else {
               queueConnection = queueConnectionFactory.createQueueConnection(connSpec.connUsername,
                                                                                  connSpec.connPassword);
           }
            
           try {
               if (connSpec.jndiName != null && ! connSpec.jndiName.equals("")) {
                   queueConnection.setClientID(connSpec.jndiName); // for durables
               }  
                
               queueConnection.start();
           }
           catch (javax.jms.JMSException e) {
               closeFailed(queueConnection);
               queueConnection = null;
               throw e;
           }
        }
        
        return queueConnection;
    }
    
    
    private ConnectionFactory lookupConnectionFactory( String jndiName ) throws javax.naming.NamingException {
        
        ConnectionFactory connFactory;
        
        // Under JNDI the object bound at the name is returned; otherwise factory type 1 yields a
        // queue factory and every other value a topic factory, both built from serverUrl and
        // envParameters.
        if (connSpec.isUsingJndi) {
            try {
                connFactory = (ConnectionFactory) connSpec.initialCtx.lookup(jndiName);
            }
            catch (javax.naming.NamingException e) {
                throw e;
            }
        }
        else {
            // Use TibjmsQueueConnectionFactory or TibjmsTopicConnectionFactory.
            // Use the connFactoryType and serverUrl; type 1 is a queue factory.
            if ( connSpec.connFactoryType == 1 ) {
                connFactory = new com.tibco.tibjms.TibjmsQueueConnectionFactory( connSpec.serverUrl, null, connSpec.envParameters );
            }
            else { // its topic
                connFactory = new com.tibco.tibjms.TibjmsTopicConnectionFactory( connSpec.serverUrl, null, connSpec.envParameters );
            }
        }
        
        return connFactory;
    }

    
    /**
     *  Closes the cached connections.
     */
    void close() {
        try {
            if ( topicConnection != null ) {
                topicConnection.close();
            }
            
            if ( queueConnection != null ) {
                queueConnection.close();
            }
        } catch (javax.jms.JMSException e) {
            // Close failures are only traced, so callers of close never see an exception.
            MTrace.getDefaultTrace().stackTrace(e);
            MTrace.getDefaultTrace().sdkTrace("Failed during destroy method");
        }
    }
    
}
