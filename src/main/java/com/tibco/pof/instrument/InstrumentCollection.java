package com.tibco.pof.instrument;

/**
 * Collection of Instruments. Acts as a Collection and a Factory for Instrument
 * instances.
 */
public interface InstrumentCollection
{
    /**
     * Returns true if the given instrument ID is enabled.
     *
     * @param instrumentName ID for instrument to poll.
     * @return true if the given instrument ID is enabled, false otherwise.
     */
    boolean isInstrumentEnabled( String instrumentName );

    /**
     * Returns the state instrument with the given ID.
     *
     * @param instrumentName ID of instrument to return.
     * @return The state instrument.
     */
    StateInstrument getStateInstrument( String instrumentName );

    /**
     * Returns the count instrument with the given ID.
     *
     * @param instrumentName ID of instrument to return.
     * @return The count instrument.
     */
    CountInstrument getCountInstrument( String instrumentName );

    /**
     * Returns the time instrument with the given ID.
     *
     * @param instrumentName ID of instrument to return.
     * @return The time instrument.
     */
    TimeInstrument getTimeInstrument( String instrumentName );

    /**
     * Releases the resources held by this InstrumentCollection.
     */
    void destroy();
}
