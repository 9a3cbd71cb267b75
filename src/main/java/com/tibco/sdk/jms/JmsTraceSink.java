/*
 * Publishes trace text to a JMS destination through a JmsPublisher built in the constructor.
 * writeMessage wraps plain text in a new format-3 tree. writeTrace rewrites an existing format-3
 * record's text body in place, prefixing message and data markers, then publishes it. In both
 * methods, publishing errors are written to the default trace rather than thrown.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.tools.MTrace;

public class JmsTraceSink {
    static final String TRACE_MESSAGE_PREFIX = "traceMessage=";
    /**
     * For message "disk full" and record body "<x/>", writeTrace produces "traceMessage=disk
     * full;traceData=<x/>".
     */
    static final String TRACE_DATA_PREFIX = ";traceData=";
    private String name;
    private JmsPublisher endpoint;
    private MJmsSession session;

    /**
     * The publisher spec gets the given destination, a zero timeout and the session's name, and
     * the publisher is given null as its last argument.
     */
    public JmsTraceSink(MComponentRegistry cRegistry, String instanceName, MJmsSession session, String destinationName) throws MException {
        this.name = null;
        this.endpoint = null;
        this.session = null;
        this.name = instanceName;
        MJmsEndpointSpec spec = new MJmsEndpointSpec();
        spec.deliveryMode = 1;
        spec.destinationName = destinationName;
        spec.timeout = 0L;
        spec.sessionName = session.getName();
        this.endpoint = new JmsPublisher(cRegistry, instanceName, session, spec, null);
        this.session = session;
    }

    public void writeMessage(String traceMessage) {
        MTree xmlMsg = new MTree(null, 3);
        try {
            String messageBody = TRACE_MESSAGE_PREFIX + traceMessage;
            xmlMsg.setTextBody(messageBody);
            this.endpoint.publishTree(xmlMsg);
        } catch (Exception ex) {
            MTrace.getDefaultTrace().stackTrace(ex);
            MTrace.getDefaultTrace().sdkTrace("System error: unable to log to MJmsSink( " + this.name + " ) - " + ex.getMessage());
        }
    }

    public void writeTrace(String traceMessage, MTree traceRecord) {
        // Records in any other format are dropped without being published.
        if (traceRecord.getMessageFormat() != 3) {
            return;
        }
        try {
            StringBuffer sb = new StringBuffer(TRACE_MESSAGE_PREFIX);
            if (traceMessage != null) {
                sb.append(traceMessage);
            }
            sb.append(TRACE_DATA_PREFIX);
            if (traceRecord != null) {
                sb.append(traceRecord.getTextBody());
            }
            // This mutates the caller's record, so after the call its text body carries both
            // prefixes.
            traceRecord.setTextBody(sb.toString());
            this.endpoint.publishTree(traceRecord);
        } catch (Exception ex) {
            MTrace.getDefaultTrace().stackTrace(ex);
            MTrace.getDefaultTrace().sdkTrace("System error: unable to log to MJmsSink( " + this.name + " ) - " + ex.getMessage());
        }
    }

    @Override
    public String toString() {
        return "Destination Name = " + this.endpoint.getSubjectName();
    }

    public String getDestinationName() {
        return this.endpoint.getSubjectName();
    }

    public void setDestinationName(String newDestName) throws MException {
        this.endpoint.setSubjectName(newDestName);
    }

    public MJmsSession getSession() {
        return this.session;
    }
}
