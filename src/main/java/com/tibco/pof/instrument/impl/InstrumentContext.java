package com.tibco.pof.instrument.impl;

import com.tibco.sdk.MTrackingInfo;

/** A thread local context applied to all instruments in the current thread */
public interface InstrumentContext {
	/**
	 * A {@link MTrackingInfo} associated with this thread.
	 * The same {@link MTrackingInfo} instance per thread will be used until replaced.
	 */
	public MTrackingInfo getTrackingInfo();
	/**
	 * A user name which is associated with this thread
	 */
	public String getUserName();
}
