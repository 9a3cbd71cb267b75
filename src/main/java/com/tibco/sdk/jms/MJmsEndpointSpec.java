/*
 * Extends the generic endpoint spec with two strings read back through getters, and reports
 * delivery mode 1 as its default.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.events.MEndpointSpec;

/**
 * Endpoint spec for JMS publishers and subscribers. Delivery modes: 1 non-persistent,
 * 2 persistent (a durable subscriber on the receiving side), 22 reliable.
 */
public class MJmsEndpointSpec extends MEndpointSpec {

    /**
     * The message selector used when consumers are created; null selects every message.
     */
    public String durableName;

    /**
     * The durable subscription name; null lets the subscriber use its component name.
     */
    public String subscriptionName;

    public MJmsEndpointSpec() {
    }

    public int getDefaultMode() {
        return 1;
    }

    public String getDurableName() {
        return durableName;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    @Override
    public Object clone() {
        // clone builds a new instance instead of calling super.clone. Any field added here must
        // also be copied below, and a subclass's clone returns a plain MJmsEndpointSpec unless the
        // subclass overrides this method.
        MJmsEndpointSpec spec = new MJmsEndpointSpec();
        copyFieldsTo(spec);
        spec.durableName = durableName;
        spec.subscriptionName = subscriptionName;
        return spec;
    }
}
