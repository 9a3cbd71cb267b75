/*
 * Adapts the message handler interface to an RpcRequestor built from the same endpoint spec.
 * Publishes, requests with a timeout and subscriber deliveries of trees go straight to the
 * requestor. Subject, reply subject, priority and filter settings are stored on the requestor and
 * read back from it. The spec given at construction is kept and returned unchanged as the endpoint
 * spec.
 */
package com.tibco.sdk.amx;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.events.MessageHandlerBase;

import javax.jms.Message;

/**
 * Message handler that forwards publish and request calls of a publisher to the container through
 * an {@link RpcRequestor}.
 */
public class AmxPublisher extends MessageHandlerBase {
    private final RpcRequestor delegate;
    private final RpcEndpointSpec spec;

    /**
     * The requestor is built with the same registry, name, session and spec, then pointed at the
     * spec's destination name. A later setSubjectName replaces that destination, and
     * getSubjectName reads it back from the requestor.
     */
    public AmxPublisher(MComponentRegistry registry, String name, MSession session, RpcEndpointSpec spec) {
        // Assigns the session field inherited from the base handler, so base-class code holds the
        // same session object that is handed to the requestor.
        this.session = session;
        this.spec = spec;
        this.delegate = new RpcRequestor(registry, name, session, spec);
        delegate.setDestination(spec.destinationName);
    }

    @Override
    public void publishTree(MTree tree) throws MException {
        delegate.send(tree);
    }

    @Override
    public void deliverTree(MTree tree, MSubscriber sub) throws MException {
        // The subscriber is passed to the requestor's onSubscribe unchanged; this handler does no
        // other work on delivery.
        delegate.onSubscribe(tree, sub);
    }

    @Override
    public MTree receiveTree(MTree tree, long timeout) throws MException {
        // The reply tree comes from the requestor, and the timeout is passed through without any
        // check.
        return delegate.request(tree, timeout);
    }

    @Override
    public Message receiveMessage(Message msg, long timeout) throws MException {
        delegate.unsupported("receiveMessage");
        return null;
    }

    @Override
    public String getSubjectName() {
        return delegate.getDestination();
    }

    @Override
    public void setSubjectName(String name) throws MException {
        delegate.setDestination(name);
    }

    @Override
    public void setEndpointName(String name) {
        delegate.setReplySubject(name);
    }

    @Override
    public String getEndpointName() {
        // Reads the requestor's replySubject field directly; this is the value setEndpointName
        // stores through setReplySubject.
        return delegate.replySubject;
    }

    @Override
    public int getMessageFormat() {
        return spec.deliveryMode;
    }

    /**
     * Returns the requestor's sent-message count, like the other handlers.
     */
    @Override
    public long getMessageCount() {
        return delegate.getSentCount();
    }

    @Override
    public MEndpointSpec getEndpointSpec() {
        return spec;
    }

    @Override
    public void addTransformation(String name) {
        delegate.addFilter(name);
    }

    @Override
    public void setPriority(int priority) {
        delegate.setPriority(priority);
    }

    @Override
    public void unregisterListener(String name) throws MException {
        delegate.unsupported(name);
    }

    @Override
    public void publishMessage(Message msg) throws MException {
        delegate.unsupported("confirmMessage");
    }
}
