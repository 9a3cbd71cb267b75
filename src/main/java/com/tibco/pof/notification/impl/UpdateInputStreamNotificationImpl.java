package com.tibco.pof.notification.impl;

import com.tibco.archive.helpers.ApplicationArchiveFactory;
import com.tibco.pof.notification.InputStreamNotification;
import com.tibco.pof.notification.UpdateNotification;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Update notification carrying raw content as a stream. The size defaults to 0 when not given.
 */
public class UpdateInputStreamNotificationImpl extends NotificationImpl implements UpdateNotification, InputStreamNotification {
    protected InputStream mInputStream;
    protected long mSize;
    protected byte[] mContent = null;
    
    public UpdateInputStreamNotificationImpl(String relativeURI, InputStream inputStream, long size) {
        super(relativeURI); 
        mInputStream = inputStream;
        mSize = size;
    }

    public UpdateInputStreamNotificationImpl(String relativeURI, InputStream inputStream) {
        this(relativeURI, inputStream, 0);
    }
    
    /**
     * Returns the shared stream. After getInputStreamCopy has run, this is a buffered copy positioned
     * where earlier readers left it.
     */
    public InputStream getInputStream() {
        return mInputStream;
    }
    
    /**
     * The first call reads the whole source stream into memory. Every non-null result is a fresh
     * stream over the same bytes, so callers do not share read positions.
     */
    public InputStream getInputStreamCopy() throws IOException {
    	if (mInputStream != null) {
			if (mContent == null) {
				mContent = ApplicationArchiveFactory.getBytes(mInputStream);
				mInputStream = new ByteArrayInputStream(mContent);
			}
	  //always return a new instance. this way you dont conflict with other people
	  return new ByteArrayInputStream(mContent);   			
    	}
    
    // Reached only when no stream was supplied, so this returns null.
    return mInputStream;
    }
    
    public long getSize() {
        return mSize;
    }
    
    public String getOperation() {
        return "UPDATE";
    }
}
