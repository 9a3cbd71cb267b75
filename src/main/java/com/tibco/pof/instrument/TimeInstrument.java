package com.tibco.pof.instrument;

/**
 * An instrument measure which gathers timing samples.
 */
public interface TimeInstrument
	extends Instrument
{
	/**
     * Generates a {@link TimeTracker} for measuring an interval across one thread of control.
     * The {@link TimeTracker} is associated with an arbitrary id.
     *
     * @param category Arbitrary id used to group samples.
     * @return A {@link TimeTracker} for measuring an interval across one thread of control.
     */
    TimeTracker
    start( String category );

	/**
     * Generates a {@link TimeTracker} for measuring an interval across one thread of control.
     *
     * @return A {@link TimeTracker} for measuring an interval across one thread of control.
     */
	TimeTracker
	start();

	/**
     * Adds a sample with a specified duration.
     *
     * @param startTime The start time taken from a call to {@link System#currentTimeMillis()}.
     * @param cost The measured time in milliseconds.
     */
	void
	addSample( long startTime, long cost );

	/**
     * Adds a sample with a specified duration categorized by an arbitrary String id.
     *
     * @param startTime The start time taken from a call to {@link System#currentTimeMillis()}.
     * @param cost The measured time in milliseconds.
     * @param category Arbitrary id used to group samples.
     */
	void
	addSample( long startTime, long cost, String category );
}
