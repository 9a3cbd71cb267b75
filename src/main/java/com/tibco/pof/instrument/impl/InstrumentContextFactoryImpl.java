package com.tibco.pof.instrument.impl;

import com.tibco.sdk.MTrackingInfo;

/**
 * Thread local context factory
 */
public class InstrumentContextFactoryImpl {
	/**
	 * Each thread sees only its own context; a thread that never called set gets null.
	 */
	private static ThreadLocal contextHolder = new ThreadLocal();

	/**
	 * Replace the InstrumentContext available via {@link #get()} for this thread
	 */
	public static void set(InstrumentContext context) {
		contextHolder.set(context);
	}

	/**
	 * Replace the InstrumentContext for the current thread with one for this user name. A new
	 * {@link MTrackingInfo} will be created for the new {@link InstrumentContext}.
	 * @param userName the user name to give this thread context
	 */
	public static void set(String userName) {
		// Each call creates a new MTrackingInfo, so tracking is not carried over from the previous
		// context.
		contextHolder.set(new UserNameInstrumentContext(userName));
	}

	/**
	 * Factory method for thread local instrumentation context
	 *
	 * @return the instrument context for the current thread, or null if none was set
	 */
	public static InstrumentContext get() {
		return (InstrumentContext) contextHolder.get();
	}	
	
	static class UserNameInstrumentContext implements InstrumentContext {
		String mUserName;
		MTrackingInfo mTrackingInfo;
		UserNameInstrumentContext(String userName) {
			mUserName = userName;
			mTrackingInfo = new MTrackingInfo();
		}
		public MTrackingInfo getTrackingInfo() {
			return mTrackingInfo;
		}
		public String getUserName() {
			return mUserName;
		}
	}
}
