package com.tibco.pof.instrument.impl;

import com.tibco.pof.instrument.InstrumentCollection;

import java.util.Iterator;
import java.util.List;

/**
 * Configurable InstrumentCollection that manages its instruments and sinks.
 */

public interface InstrumentCollectionConfig
    extends InstrumentCollection, InstrumentEnabler
{
    /**
     * Used by the sinks to give every instrument's handlers an onFlush call on each flush.
     */
    Iterator getInstruments();


    /**
     * Adds a Sink to get called when the Instrument is updated.
     */
    void addSink( InstrumentSink sink );


    /**
     * Removes a Sink to get called when the Instrument is updated.
     */
    void removeSink( InstrumentSink sink );


    /**
     * AbstractUpdate reads this by index for each sink, so the returned List must support
     * get(int).
     */
    List getSinks();


    /**
     * Gets a registered Sink by name.
     * 
     * @param sinkName
     *            Id of the Sink to get.
     */
    InstrumentSink getSink( String sinkName );


    void flush();
}
