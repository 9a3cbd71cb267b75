package com.tibco.pof.instrument;

/**
 * An instrument measure which maintains a single qualitative value.
 */
public interface StateInstrument
	extends Instrument
{
	/**
     * Sets the state of an entire instrument.
     *
     * @param message The state text.
     */
    void
    setValue( String message );

	/**
     * Sets the state with an arbitrary categorization id.
     *
     * @param message The state text.
     * @param category Arbitrary id used to group state changes.
     */
    void
    setValue( String message, String category );
}
