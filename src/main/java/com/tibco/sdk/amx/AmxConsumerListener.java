/*
 * Ties a container consumer's registration to this delegate's activation state. The consumer stays
 * registered in the subscriber's registry under spec.destinationName from activate until
 * deactivate or suspend.
 */
package com.tibco.sdk.amx;

import com.tibco.sdk.MException;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.events.SubscriberDelegate;

/**
 * Listener side of a container consumer: while active, the consumer is registered under its
 * destination name, where MApp.fetchConsumerEvent finds it.
 */
public class AmxConsumerListener extends SubscriberDelegate {
    private final AmxSession session;
    private final RpcEndpointSpec spec;
    private final RpcSubscriber consumer;

    public AmxConsumerListener(MSubscriberEventSource source, AmxSession session, RpcEndpointSpec spec,
            RpcSubscriber consumer) {
        super(source);
        this.session = session;
        this.spec = spec;
        this.consumer = consumer;
    }

    @Override
    public void activate() throws MException {
        // Registration happens before active is set, so a failed registration leaves the listener
        // inactive.
        subscriber.getRegistry().addAmxConsumer(spec.destinationName, consumer);
        active = true;
    }

    @Override
    public void deactivate() throws MException {
        // The registration is removed by destination name alone.
        subscriber.getRegistry().removeAmxConsumer(spec.destinationName);
        active = false;
    }

    @Override
    public void suspend() throws MException {
        // Suspending is the same as deactivating: the consumer is unregistered and active becomes
        // false.
        deactivate();
    }

    @Override
    public Object getContext() {
        // Returns the session given at construction.
        return session;
    }
}
