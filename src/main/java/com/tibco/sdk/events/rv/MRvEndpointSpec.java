/*
 * Rendezvous endpoint settings: adds a message format, defaulting to 2, and delivery-mode
 * constants that senders and data events compare against.
 */
package com.tibco.sdk.events.rv;

import com.tibco.sdk.events.MEndpointSpec;

public class MRvEndpointSpec extends MEndpointSpec {

	public int getDefaultMode() {
		return 0;
	}

    @Override
    public Object clone() {
        MRvEndpointSpec spec = new MRvEndpointSpec();
		spec.messageFormat = messageFormat;
		copyFieldsTo(spec);
        return spec;
    }

	public int messageFormat = 2;

	public static final int DELIVERY_DIST_Q = 3;

	public static final int DELIVERY_TX = 5;
	public static final int DELIVERY_PROCESS = 4;
}
