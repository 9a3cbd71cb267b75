/*
 * Builds and tears down a durable message consumer on top of JmsConsumer. The constructor stores a
 * fallback subscription name. activate replaces any existing consumer with a durable topic
 * subscriber or a queue receiver, depending on the session's connection factory type. deactivate
 * stops the consumer through the superclass and then removes the topic subscription. When the
 * endpoint spec supplies a subscription name, both methods use it instead of the stored one, so
 * they act on the same subscription.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.events.MSubscriberEventSource;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicSession;

/**
 * The durable subscriber class.
 * 
 */
class DurableJmsSubscriber extends JmsConsumer {

    /**
     * The name deactivate unsubscribes with, unless the endpoint spec supplies one.
     */
    protected String subscriptionName;


    // constructor
    public DurableJmsSubscriber(MSubscriberEventSource eventSource,
                                     MJmsSession session,
                                     MJmsEndpointSpec endpointSpec,
                                     String subscriptionName, JmsSubscriber subscriberTarget)
             throws MException {

        super(eventSource, session, endpointSpec, subscriberTarget);

        this.subscriptionName = subscriptionName;
    }


    /**
     ** Activates subscriber.
     *
     * @exception com.tibco.sdk.MException  if any problems
     */
    @Override
    public void activate() throws MException {
        try {
            // Temporary consumers skip creation here; only the recover call below runs for them.
            if (!temporary) {
                // Closing the earlier consumer first means a repeated activate leaves one consumer
                // on the session, not two.
                if (consumer != null)
                    consumer.close();
                // Factory type 2 takes the topic path and casts the session to TopicSession; any
                // other type casts it to QueueSession.
                if (JmsEnvironmentHelper.isAutoAcknowledge(session)) {
                    if (null == spec.getSubscriptionName())
                        consumer = ((TopicSession)jmsSession).createDurableSubscriber((Topic)destination, subscriptionName, spec.getDurableName(), false);
                    else 
                        consumer = ((TopicSession)jmsSession).createDurableSubscriber((Topic)destination, spec.getSubscriptionName(), spec.getDurableName(), false);
                    
                }
                else {
                    // The durable name is passed in the message selector position of
                    // createReceiver.
                    consumer = ((QueueSession)jmsSession).createReceiver((Queue)destination, spec.getDurableName());
                }
            }
            
            // JMS recover restarts delivery from the oldest unacknowledged message on the session.
            jmsSession.recover(); // to ensure delivery of messages

        } catch (JMSException e) {
            throw new MNestedException("AESDKJ-0518", e);
        }
    }


 /**
     ** Stops incoming messages and destroy the subscriber.
     */
    @Override
    public void deactivate()  throws MException {

        try {
            // The superclass stops the consumer first, because JMS refuses to unsubscribe a
            // durable subscription that still has an active subscriber.
            super.deactivate();

            if ( jmsSession instanceof TopicSession) {
                ((TopicSession)jmsSession).unsubscribe(null == spec.getSubscriptionName() ? subscriptionName : spec.getSubscriptionName());
            }
            
        }  catch (JMSException e) {
            throw new MNestedException("AESDKJ-0518", e );
        }
    }

    /**
     * Stops delivery of incoming messages.
     *   
     * @exception com.tibco.sdk.MException implementation specific
     */    
    @Override
    public void suspend() throws MException {
        super.suspend();
    }


}
