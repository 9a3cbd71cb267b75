package com.tibco.pof.instrument;

/**
 * An instrument measure which maintains a count.
 */
public interface CountInstrument
	extends Instrument
{
	/**
     * Sets the count of an entire instrument. This is generally
     * used for setting the base count. For instance, the number
     * of live objects.
     *
     * @param value The measured value.
     */
    void
    setValue( long value );

	/**
     * Adds a sample categorized by an arbitrary String id.
     * This is useful for having discrete value boundaries.
     * For instance, the number of connections to a database.
     * Each database could be a different category.
     *
     * @param value The measured value.
     * @param category Arbitrary id used to group counts.
     */
    void
    setValue( long value, String category );

	/**
     * Increments the aggregate count.
     */
    void
    increment();

	/**
     * Increments the aggregate count and categorization bucket.
     *
     * @param category Arbitrary id used to group counts.
     */
    void
    increment( String category );

	/**
     * Decrements the aggregate count.
     */
    void
    decrement();

	/**
     * Decrement the aggregate count and categorization bucket.
     *
     * @param category Arbitrary id used to group counts.
     */
    void
    decrement( String category );
}
