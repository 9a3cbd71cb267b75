/*
 * Stand-in (stubs/) for the maker's checked exception whose message is looked up by ID in a
 * resource bundle and formatted with its arguments.
 */
package com.tibco.util.exception;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedException extends Exception {

    protected String mBundleName;
    protected Locale mLocale;
    protected String mMsgID;
    protected Object[] mArgs;
    private Throwable mCause;

    /** A plain-text exception with no message ID. */
    public LocalizedException(String message) {
        super(message);
    }

    public LocalizedException(String bundleName, Locale locale, String msgId, Object[] args, Throwable cause) {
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

    public String getMessage() {
        if (mMsgID == null) return super.getMessage();
        return getFormattedMessage(mBundleName, mLocale, mMsgID, mArgs);
    }

    /**
     * The text under key in the bundle, formatted with args. A missing bundle or key gives the
     * key followed by the arguments.
     */
    public static String getFormattedMessage(String bundleName, Locale locale, String key, Object[] args) {
        if (locale == null) locale = Locale.getDefault();
        String pattern = null;
        if (bundleName != null) {
            try {
                pattern = ResourceBundle.getBundle(bundleName, locale).getString(key);
            } catch (MissingResourceException e) {
                pattern = null;
            }
        }
        if (pattern == null) {
            return (args == null || args.length == 0) ? key : key + " " + Arrays.asList(args);
        }
        return args == null ? pattern : new MessageFormat(pattern, locale).format(args);
    }

    public static String getAdapterSDKFormattedMessage(String bundleName, Locale locale, String key, Object[] args) {
        return getFormattedMessage(bundleName, locale, key, args);
    }
}
