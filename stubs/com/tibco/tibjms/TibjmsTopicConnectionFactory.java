/*
 * Stand-in (stubs/) for the maker's JMS topic connection factory (see TibjmsConnectionFactory).
 */
package com.tibco.tibjms;

import java.util.Map;

public class TibjmsTopicConnectionFactory extends TibjmsConnectionFactory {

    public TibjmsTopicConnectionFactory(String serverUrl) {
        super(serverUrl);
    }

    public TibjmsTopicConnectionFactory(String serverUrl, String clientId, Map sslProperties) {
        super(serverUrl, clientId, sslProperties);
    }
}
