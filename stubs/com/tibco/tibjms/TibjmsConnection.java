/*
 * Stand-in (stubs/) part of the maker's JMS connection factories: the ActiveMQ connection they
 * hand out, which takes the maker's own acknowledge modes as well as the standard ones.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.IdGenerator;

class TibjmsConnection extends ActiveMQConnection {

    TibjmsConnection(Transport transport, IdGenerator clientIds, IdGenerator connectionIds,
            JMSStatsImpl stats) throws Exception {
        super(transport, clientIds, connectionIds, stats);
    }

    /**
     * Modes 22 and 23 become the standard modes the adapter kit uses in their place when it
     * talks to another vendor's server (JmsEnvironmentHelper: 22 or 1, 23 or 2).
     */
    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        if (acknowledgeMode == 22) {
            acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
        } else if (acknowledgeMode == 23) {
            acknowledgeMode = Session.CLIENT_ACKNOWLEDGE;
        }
        return super.createSession(transacted, acknowledgeMode);
    }
}
