/*
 * Tracks one timed interval: the constructor sets the start time, stop or setStopTime fixes the
 * cost and notifies sinks, and update calls record progress.
 */
package com.tibco.pof.instrument.impl;

import com.tibco.pof.instrument.Instrument;
import com.tibco.pof.instrument.TimeTracker;

class TimeSample extends AbstractUpdate implements CostUpdate, TimeTracker {
	private long cost;// The time difference between start time and end time
	/**
	 * Zero means not stopped, so isInProgress also reports true if a stop time of 0 is set.
	 */
	private long stopTime = 0;
	private int percentageComplete = 0;
	private long lastUpdateTime;

	public TimeSample(Instrument instrument, String category, long startTime) {
		super(instrument, category, startTime);
		this.lastUpdateTime = startTime;
	}

	public long getCost() {
		return cost;
	}

	public boolean isInProgress() {
		return (stopTime == 0);
	}

	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
		// Example: start 1000 and stop 1250 give a cost of 250.
		this.cost = this.stopTime - this.getStartTime();
		notifySinks();
	}

	public void update() {
		this.lastUpdateTime = System.currentTimeMillis();
	}

	public void update(int percentageComplete) {
		// Both checks run before update(), so a rejected call leaves the time and percentage
		// unchanged; equal values pass, such as 40 followed by 40.
		if (percentageComplete < 0 || percentageComplete > 100) throw new IllegalArgumentException(
				"Invalid percentage complete " + percentageComplete);
		if (percentageComplete < this.percentageComplete) throw new IllegalArgumentException(
				"Invalid percentage complete " + percentageComplete + " because it is less than the last registered percentageComplete of " + this.percentageComplete);
		update();
		this.percentageComplete = percentageComplete;
	}

	public int getPercentageComplete() {
		return percentageComplete;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void stop() {
		setStopTime(System.currentTimeMillis());
	}

	public long getStopTime() {
		return this.stopTime;
	}
}
