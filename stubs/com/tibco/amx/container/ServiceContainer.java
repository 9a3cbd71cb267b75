/*
 * Stand-in for the service container that hosts adapter applications as components (a host
 * program, not rebuilt here). It only routes messages between the components running in this
 * process: a component is any application registered in com.tibco.sdk.amx.AmxRegistry, and a
 * message reaches the consumers registered for its subject.
 */
package com.tibco.amx.container;

import com.tibco.sdk.MApp;
import com.tibco.sdk.amx.AmxRegistry;
import com.tibco.sdk.amx.Envelope;
import com.tibco.sdk.amx.ReplySink;
import com.tibco.sdk.amx.RpcSubscriber;

import java.util.Enumeration;

public class ServiceContainer {
    private static final ServiceContainer instance = new ServiceContainer();

    public static ServiceContainer getInstance() {
        return instance;
    }

    /**
     * One-way delivery to every component that consumes the subject.
     */
    public void publish(String fromComponent, String sender, String subject, Envelope message) {
        for (Enumeration e = AmxRegistry.getInstance().getAppNames(); e.hasMoreElements();) {
            MApp app = AmxRegistry.getInstance().getApp((String) e.nextElement());
            RpcSubscriber consumer = app == null || app.getComponentRegistry() == null ? null
                    : app.getComponentRegistry().getAmxConsumer(subject);
            if (consumer != null) {
                consumer.onMessage(message, sender, new Replies());
            }
        }
    }

    /**
     * Delivers the request to the components that consume the subject until one replies; null
     * when none does.
     */
    public Envelope request(String fromComponent, String sender, String subject, Envelope message) {
        for (Enumeration e = AmxRegistry.getInstance().getAppNames(); e.hasMoreElements();) {
            MApp app = AmxRegistry.getInstance().getApp((String) e.nextElement());
            if (app == null || app.getComponentRegistry() == null
                    || app.getComponentRegistry().getAmxConsumer(subject) == null) {
                continue;
            }
            Envelope reply = app.fetchConsumerEvent(subject, message, sender, new Replies());
            if (reply != null) {
                return reply;
            }
        }
        return null;
    }

    /** Reply channel handed to a consumer; replies are returned from fetchConsumerEvent. */
    static class Replies implements ReplySink {
        String lastReply;

        public Envelope lookupMessage(String subject, String source, String correlationId) {
            return null;
        }

        public boolean accept(String destinationSubject, String cName, String correlationId) {
            return true;
        }

        public void deliver(String replySubject, String message) {
            lastReply = message;
        }
    }
}
