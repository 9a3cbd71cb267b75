/*
 * Stand-in (stubs/) for the maker's unchecked exception whose message is looked up by ID in a
 * resource bundle (see LocalizedException).
 */
package com.tibco.util.exception;

import java.util.Locale;

public class LocalizedRuntimeException extends RuntimeException {

    protected String mBundleName;
    protected Locale mLocale;
    protected String mMsgID;
    protected Object[] mArgs;
    private Throwable mCause;

    /** A plain-text exception with no message ID. */
    public LocalizedRuntimeException(String message) {
        super(message);
    }

    public LocalizedRuntimeException(String bundleName, Locale locale, String msgId, Object[] args) {
        this(bundleName, locale, msgId, args, null);
    }

    public LocalizedRuntimeException(String bundleName, Locale locale, String msgId, Object[] args, Throwable cause) {
        super(msgId);
        mBundleName = bundleName;
        mLocale = locale;
        mMsgID = msgId;
        mArgs = args;
        mCause = cause;
    }

    public void setCause(Throwable cause) {
        mCause = cause;
    }

    public Throwable getCause() {
        return mCause;
    }

    public String getMessageID() {
        return mMsgID;
    }

    public String getMessage() {
        if (mMsgID == null) return super.getMessage();
        return LocalizedException.getFormattedMessage(mBundleName, mLocale, mMsgID, mArgs);
    }
}
