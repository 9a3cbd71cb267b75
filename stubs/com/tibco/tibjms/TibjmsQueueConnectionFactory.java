/*
 * Stand-in (stubs/) for the maker's JMS queue connection factory (see TibjmsConnectionFactory).
 */
package com.tibco.tibjms;

import java.util.Map;

public class TibjmsQueueConnectionFactory extends TibjmsConnectionFactory {

    public TibjmsQueueConnectionFactory(String serverUrl) {
        super(serverUrl);
    }

    public TibjmsQueueConnectionFactory(String serverUrl, String clientId, Map sslProperties) {
        super(serverUrl, clientId, sslProperties);
    }
}
