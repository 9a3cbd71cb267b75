package com.tibco.pof.instrument;

import java.util.List;

/**
 * Instruments are objects used to gather execution metrics.
 * Instruments are read from at the appropriate time and sources
 * will persist these measures in some manner.
 */
public interface Instrument
{
	/**
     * Returns the String ID for this Instrument.
     *
     * @return The String ID for this Instrument.
     */
    String getName();

	/**
     * Returns this {@link InstrumentCollection} which created this instrument.
     *
     * @return This {@link InstrumentCollection} which
     * created this instrument.
     */
    InstrumentCollection
    getInstrumentCollection();

	/**
     * Register a new listener to capture change events as
     * this Instrument tracks various changing statistics.
     *
     * @param handler The handler which will be notified for change events.
     */
    void
    addHandler( InstrumentHandler handler );

	/**
     * Unregister an instrument event handler.
     * Does not remove sinks from the containing Collection.
     *
     * @param handler The handler which will no longer be notified for change events.
     */
    void
    removeHandler( InstrumentHandler handler );

	/**
     * Lists all {@link InstrumentHandler}s
     *
     * @return All {@link InstrumentHandler}s
     */
    List getHandlers();
}
