/*
 * Static helpers that pass a component's outbound requests and publications to the
 * ServiceContainer singleton, naming the sender from its application properties.
 */
package com.tibco.sdk.amx;

import com.tibco.amx.container.ServiceContainer;
import com.tibco.sdk.MAppProperties;

/**
 * Hands outbound messages of a hosted component to its service container. The component is named
 * by its service unit and component name, as in {@link AmxRegistry}.
 */
public class AmxHelper {

    private AmxHelper() {
    }

    /**
     * Joins two properties with an underscore. For example, serviceUnitName "su1" and
     * componentname "orders" give "su1_orders".
     */
    static String componentName(MAppProperties props) {
        return props.get("serviceUnitName") + "_" + props.get("componentname");
    }

    /**
     * Sends a request and returns the reply, or null when no consumer answered.
     */
    public static Envelope request(MAppProperties props, String name, String subject, Envelope message) {
        return ServiceContainer.getInstance().request(componentName(props), name, subject, message);
    }

    public static void publish(MAppProperties props, String name, String subject, Envelope message) {
        // Like request, but nothing comes back.
        ServiceContainer.getInstance().publish(componentName(props), name, subject, message);
    }
}
