/*
 * An update carrying one state string, stored with its instrument, category and start time.
 */
package com.tibco.pof.instrument.impl;

import com.tibco.pof.instrument.Instrument;

class StateSample extends AbstractUpdate implements Update {
	private String value;

	public StateSample(Instrument instrument,
			String name,
			long startTime,
			String value) {
		super(instrument, name, startTime);
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
