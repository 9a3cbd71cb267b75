/*
 * Produces TimeSample trackers for intervals, either started now and stopped later by the caller,
 * or built from given start and stop times.
 */
package com.tibco.pof.instrument.impl;

import com.tibco.pof.instrument.TimeInstrument;
import com.tibco.pof.instrument.TimeTracker;

public class TimeInstrumentImpl extends AbstractInstrument implements TimeInstrument {
	public TimeInstrumentImpl(String name) {
		super(name);
	}

	public TimeTracker start() {
		return start(null);
	}

	public TimeTracker start(String category) {
		TimeSample sample = new TimeSample(this, category, System.currentTimeMillis());
		sample.notifySinks();
		return sample;
	}

	public void addSample(long startTime, long stopTime) {
		addSample(startTime, stopTime, null);
	}

	/**
	 * Unlike start, notification happens only once, through setStopTime, when the cost is
	 * computed.
	 */
	public void addSample(long startTime, long stopTime, String category) {
		TimeSample sample = new TimeSample(this, category, startTime);
		sample.setStopTime(stopTime);
	}
}
