/*
 * Creation record for raw stream content. Both constructors hand the URI, the stream and, when
 * known, the size to UpdateInputStreamNotificationImpl, and only the operation name is overridden,
 * to "CREATE".
 */
package com.tibco.pof.notification.impl;

import com.tibco.pof.notification.CreateNotification;

import java.io.InputStream;

/**
 * Create notification carrying raw content as a stream.
 */
public class CreateInputStreamNotificationImpl extends UpdateInputStreamNotificationImpl implements CreateNotification {
    public CreateInputStreamNotificationImpl(String relativeURI, InputStream inputStream, long size) {
        super(relativeURI, inputStream, size);
    }

    public CreateInputStreamNotificationImpl(String relativeURI, InputStream inputStream) {
        super(relativeURI, inputStream);
    }

    public String getOperation() {
        return "CREATE";
    }
}
