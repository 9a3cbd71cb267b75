/*
 * Converts trees to outgoing JMS messages and received JMS messages back to trees. pack reuses or
 * creates a message and copies the tree's scalar properties onto it; unpack wraps a message in a
 * tree and copies each property with a typed setter. New text messages come from
 * MJmsSession.newTextMessage, so packing a tree that wraps no message needs a current MJmsSession
 * that has not been destroyed.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTree;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * Converts between trees in the JMS message format (3) and JMS messages: the text body travels as
 * the body of a text message, the tree's properties as message properties.
 */
public class MJmsMarshaller {

    public MJmsMarshaller() {
    }

    /**
     * A tree that already wraps a JMS message sends that message; any other tree is sent as a new
     * text message holding its text body.
     */
    public Message pack(MTree tree) throws MException, JMSException {
        Object underlying = tree.getUnderlyingMsg();
        Message message;
        if (underlying instanceof Message) {
            // The wrapped message is reused as it is, body included; only the tree's properties
            // are written onto it below.
            message = (Message) underlying;
        } else {
            message = MJmsSession.newTextMessage(tree.getTextBody());
            if (message == null) {
                // newTextMessage returns null only when no MJmsSession is current.
                throw new MException("AESDKJ-0523");
            }
        }
        Enumeration names = tree.newPropertyEnumerator();
        while (names != null && names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Object value = tree.getJmsPropertyObject(name);
            // Only String, Number and Boolean values are copied; null values and any other types
            // are skipped without error.
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                message.setObjectProperty(name, value);
            }
        }
        return message;
    }

    public MTree unpack(TextMessage message) throws MException {
        // The cast selects the Message overload; without it this call would resolve to this same
        // method and recurse.
        return unpack((Message) message);
    }

    /**
     * The tree wraps the message itself; its JMS properties are copied into the tree's properties.
     */
    public MTree unpack(Message message) throws MException {
        MTree tree = new MTree(message);
        try {
            Enumeration names = message.getPropertyNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                Object value = message.getObjectProperty(name);
                if (value instanceof String) {
                    tree.setJmsProperty(name, (String) value);
                } else if (value instanceof Boolean) {
                    tree.setJmsProperty(name, ((Boolean) value).booleanValue());
                } else if (value instanceof Byte || value instanceof Short) {
                    // Byte and Short values both become short properties, so a byte property comes
                    // back as a short after one unpack.
                    tree.setJmsProperty(name, ((Number) value).shortValue());
                } else if (value instanceof Integer) {
                    tree.setJmsProperty(name, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    tree.setJmsProperty(name, ((Long) value).longValue());
                } else if (value instanceof Float) {
                    tree.setJmsProperty(name, ((Float) value).floatValue());
                } else if (value instanceof Double) {
                    tree.setJmsProperty(name, ((Double) value).doubleValue());
                }
            }
        } catch (JMSException e) {
            throw new MNestedException("AESDKJ-0518", e);
        }
        return tree;
    }
}
