/*
 * Stand-in (stubs/) for the maker's JMS connection factory, the common part of the topic and queue
 * factories: hands on to the ActiveMQ JMS client, so any broker that speaks its protocol answers
 * (see TibjmsSSL for URLs and SSL).
 */
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;

public class TibjmsConnectionFactory extends ActiveMQSslConnectionFactory {

    public TibjmsConnectionFactory(String serverUrl) {
        super(TibjmsSSL.brokerURL(serverUrl, null));
    }

    /** As the maker's factory, this constructor declares no JMSException; a bad SSL setting is an IllegalArgumentException. */
    public TibjmsConnectionFactory(String serverUrl, String clientId, Map sslProperties) {
        super(TibjmsSSL.brokerURL(serverUrl, sslProperties));
        if (clientId != null) setClientID(clientId);
        try {
            TibjmsSSL.configure(this, sslProperties);
        } catch (JMSException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Connections that take the maker's acknowledge modes too (see TibjmsConnection). */
    @Override
    protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats) throws Exception {
        return new TibjmsConnection(transport, getClientIdGenerator(), getConnectionIdGenerator(), stats);
    }
}
