package com.tibco.pof.instrument.impl;

/**
 * Methods which help enable and disable instruments.
 */
public interface InstrumentEnabler {
	/**
	 * A name counts as enabled if enabled individually or if everything is enabled.
	 */
	public boolean isInstrumentEnabled(String name);

	public void enable(String name);

	public void disable(String name);

	public void enable();

	public void disable();

}
