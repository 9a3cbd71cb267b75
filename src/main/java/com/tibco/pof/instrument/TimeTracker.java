package com.tibco.pof.instrument;

/**
 * Tracks elapsed time across one discrete interval of one thread of control.
 */
public interface TimeTracker
{
	/**
     * Resets the time base.
     */
    void update();

	/**
     * Adds elapsed duration from the last start or update based on the
     * internal time base. Resets the time base.
     *
     * @param noShrink Update flag.
     */
    void update( int noShrink );

	/**
     * Stops the tracker and adds elapsed duration from the last {@link TimeTracker#update()} or
     * {@link TimeTracker#update(int)} to the parent categorization.
     */
    void stop();
}
