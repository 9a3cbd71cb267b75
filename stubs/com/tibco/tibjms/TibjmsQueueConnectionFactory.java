/*
 * Stand-in (stubs/) for the maker's JMS queue connection factory: hands on to the ActiveMQ JMS
 * client, so any broker that speaks its protocol answers (see TibjmsSSL for URLs and SSL).
 */
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQSslConnectionFactory;

public class TibjmsQueueConnectionFactory extends ActiveMQSslConnectionFactory {

    public TibjmsQueueConnectionFactory(String serverUrl) {
        super(TibjmsSSL.brokerURL(serverUrl, null));
    }

    public TibjmsQueueConnectionFactory(String serverUrl, String clientId, Map sslProperties) throws JMSException {
        super(TibjmsSSL.brokerURL(serverUrl, sslProperties));
        if (clientId != null) setClientID(clientId);
        TibjmsSSL.configure(this, sslProperties);
    }
}
