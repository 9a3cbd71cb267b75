package com.tibco.pof.entitystore;

import com.tibco.pof.log.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * WrapperIOException is a subclass of IOException that can wrap an exception, using
 * Throwable.initCause() where available and saving it itself if the method doesn't
 * exist.
 */
public class WrapperIOException extends IOException {
    public WrapperIOException(Throwable t) {
        this("IOException", t);
    }
    
    /**
     * The message is t.toString(), so t must not be null. If initCause is missing, the cause is
     * kept in mCause. Access or invocation failures are only logged and leave no cause.
     */
    public WrapperIOException(String role, Throwable t) {
        super(t.toString());
        try {
            Method m = Throwable.class.getDeclaredMethod("initCause", new Class[] { Throwable.class });
            m.invoke(this, new Object[] { t });
        } catch(NoSuchMethodException e) {
            Logger.getLogger().debug("errorRole", role, Logger.getExceptionStackTrace(e),null);
            mCause = t;
        } catch(IllegalAccessException e) {
            Logger.getLogger().debug("errorRole", role, Logger.getExceptionStackTrace(e),null);
        } catch(InvocationTargetException e) {
            Logger.getLogger().debug("errorRole", role, Logger.getExceptionStackTrace(e),null);
        }
    }

    @Override
    public Throwable getCause() {
        // mCause is set only when initCause is unavailable; otherwise the cause set through
        // initCause is used.
        if(null != mCause) return mCause;
        // the cause was set through initCause
        return super.getCause();
    }

    transient String mMsgID;
    transient Object[] mArgs;
    /**
     * Being transient, mCause is not serialized, so after deserialization getCause falls back to
     * the superclass.
     */
    transient Throwable mCause = null;
}
