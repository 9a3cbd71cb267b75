/*
 * Records state values: each setValue builds a timestamped StateSample for an optional category
 * and hands it straight to its notifySinks.
 */
package com.tibco.pof.instrument.impl;

import com.tibco.pof.instrument.StateInstrument;

/**
 * The implementation of StateInstrument.
 */
public class StateInstrumentImpl extends AbstractInstrument implements
		StateInstrument {
	String[] mValidStates = null;

	public StateInstrumentImpl(String name) {
		super(name);
	}

	public StateInstrumentImpl(String name, String[] validStates) {
		super(name);
		this.mValidStates = validStates;
	}

	public String[] getValidStates() {
		return mValidStates;
	}

	public void setValue(String value) {
		setValue(null, value);
	}

	/**
	 * The category may be null; the timestamp is taken when the sample is built.
	 */
	public void setValue(String category, String value) {
		StateSample sample = new StateSample(this, category, System
				.currentTimeMillis(), value);
		sample.notifySinks();
	}
}
