package com.tibco.pof.instrument.impl;

import com.tibco.pof.instrument.Instrument;
import com.tibco.sdk.MTrackingInfo;

/**
 * Top-level interface for updates sent to Sinks.
 */
public interface Update {

	public long getStartTime();

	public String getCategory();

	public Instrument getInstrument();

	/** Get the user name for the instrument. */
	public String getUserName();

	/** Get the tracking info from the instrument. */
	public MTrackingInfo getTrackingInfo();

	/**
	 * True while a time sample has no stop time; other updates decide for themselves.
	 */
	boolean isInProgress();

}
