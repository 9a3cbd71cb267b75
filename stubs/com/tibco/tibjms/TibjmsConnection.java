/*
 * Stand-in (stubs/) part of the maker's JMS connection factories: the ActiveMQ connection they
 * hand out, which takes the maker's own acknowledge and delivery modes as well as the standard ones.
 */
package com.tibco.tibjms;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQMessageTransformation;
import org.apache.activemq.ActiveMQQueueSender;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.ActiveMQTopicPublisher;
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
        checkClosedOrFailed();
        ensureConnectionInfoSent();
        return new ActiveMQSession(this, getNextSessionId(), transacted ? Session.SESSION_TRANSACTED : acknowledgeMode,
                isDispatchAsync(), isAlwaysSessionAsync()) {
            @Override
            public TopicPublisher createPublisher(Topic topic) throws JMSException {
                checkClosed();
                return new ActiveMQTopicPublisher(this, ActiveMQMessageTransformation.transformDestination(topic),
                        connection.getSendTimeout()) {
                    @Override
                    public void setDeliveryMode(int mode) throws JMSException {
                        super.setDeliveryMode(standardDeliveryMode(mode));
                    }
                };
            }

            @Override
            public QueueSender createSender(Queue queue) throws JMSException {
                checkClosed();
                return new ActiveMQQueueSender(this, ActiveMQMessageTransformation.transformDestination(queue),
                        connection.getSendTimeout()) {
                    @Override
                    public void setDeliveryMode(int mode) throws JMSException {
                        super.setDeliveryMode(standardDeliveryMode(mode));
                    }
                };
            }
        };
    }

    /**
     * Publishers and senders take delivery mode 22 as NON_PERSISTENT, the mode the adapter kit uses
     * in its place with another vendor (JmsEnvironmentHelper: 22 or 1). Messages sent with an
     * explicit mode pass it on unchecked.
     */
    static int standardDeliveryMode(int mode) {
        return mode == 22 ? DeliveryMode.NON_PERSISTENT : mode;
    }
}
