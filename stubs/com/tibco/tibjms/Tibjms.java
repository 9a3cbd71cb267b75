/*
 * Stand-in (stubs/) for the maker's JMS helper class: only the member that the tree calls.
 */
package com.tibco.tibjms;

import javax.jms.Message;

import org.apache.activemq.command.ActiveMQMessage;

public class Tibjms {

    /** The encoded size in bytes of a message of the ActiveMQ client; 0 for other messages. */
    public static int getMessageSize(Message msg) {
        return msg instanceof ActiveMQMessage ? ((ActiveMQMessage) msg).getSize() : 0;
    }
}
