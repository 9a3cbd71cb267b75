/*
 * Gives listeners the raw bytes of a changed stream object: the stream itself, a fresh copy, and
 * its length.
 */
package com.tibco.pof.notification;

import java.io.IOException;
import java.io.InputStream;

/**
 * Notification about the raw content stored under an input stream URI.
 */
public interface InputStreamNotification extends Notification {
    public InputStream getInputStream();

    public InputStream getInputStreamCopy() throws IOException;

    public long getSize();
}
