package com.tibco.pof.instrument;

/**
 * Handler gets notified for change events caused by an instrument.
 */
public interface InstrumentHandler
{
	/**
     * Called when a flush occurs in a Sink.
     *
     * This allows users to manage their own aggregate rather than
     * depending on Sinks to do this aggregation.
     *
     * A slow implementation of this call delays the sink flush.
     *
     * @param instrument The instrument updated.
     */
    void onFlush( Instrument instrument );
}
