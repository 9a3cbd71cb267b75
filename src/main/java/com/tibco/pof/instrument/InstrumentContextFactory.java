package com.tibco.pof.instrument;

import com.tibco.pof.instrument.impl.InstrumentContext;
import com.tibco.pof.instrument.impl.InstrumentContextFactoryImpl;
import com.tibco.sdk.MTrackingInfo;

/**
 * Uses this factory to set contexts for measured instruments
 * into the POF instrumentation framework.
 */
public class InstrumentContextFactory
{
    /**
     * Sets the context and makes it accessible through the {@link InstrumentContextFactoryImpl#get} method.
     *
     * @param userName The user associated with instrumented actions.
     */
    public static void set( String userName )
    {
        // The one-argument form stores a fresh MTrackingInfo, so getTrackingInfo never returns
        // null for it.
        InstrumentContextFactoryImpl.set( new UserNameInstrumentContext( userName ) );
    }

    /**
     * Sets the context and makes it accessible through the {@link InstrumentContextFactoryImpl#get} method.
     *
     * @param userName The user associated with instrumented actions.
     * @param trackingInfo The tracking info to map to instrumented actions.
     */
    public static void set( String userName, MTrackingInfo trackingInfo )
    {
        InstrumentContextFactoryImpl.set( new UserNameInstrumentContext( userName, trackingInfo ) );
    }


    /**
     * Immutable holder that the update constructors read through InstrumentContextFactoryImpl.get.
     */
    static class UserNameInstrumentContext implements InstrumentContext
    {
        String mUserName = null;
        MTrackingInfo mTrackingInfo = null;

        UserNameInstrumentContext( String userName )
        {
            // A default MTrackingInfo is supplied so that callers without tracking data still get
            // a non-null value.
            this( userName, new MTrackingInfo() );
        }

        UserNameInstrumentContext( String userName, MTrackingInfo trackingInfo )
        {
            mUserName = userName;
            mTrackingInfo = trackingInfo;
        }

        public MTrackingInfo getTrackingInfo()
        {
            return mTrackingInfo;
        }

        public String getUserName()
        {
            return mUserName;
        }

    }
}
