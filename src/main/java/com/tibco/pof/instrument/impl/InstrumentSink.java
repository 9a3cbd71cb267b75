package com.tibco.pof.instrument.impl;

/**
 * Interface for receiving {@link Update}s from Instruments
 */
public interface InstrumentSink extends InstrumentEnabler {
	public String getName();

	/**
	 * Called for each update an instrument sends, including in-progress time samples.
	 */
	public void onInstrumentUpdate(Update update);

	public InstrumentCollectionConfig getInstrumentCollection();

	public void flush();
	
	public void destroy();
}
