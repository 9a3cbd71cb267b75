package com.tibco.infra.tools.io;

import java.io.PrintStream;

/**
 * Sink class for writing to a stream
 */

public class StreamSink extends Sink {
    /**
     * the underlying stream. Defaults to standard output
     */
    PrintStream m_stream;

    /**
     * Constructor for this class taking stream name
     * 
     * @param streamName
     *            The name of the sink to construct
     */
    public StreamSink(String streamName) {
        super(streamName);
        // Without an explicit stream this sink writes to standard output.
        m_stream = System.out;
    }

    /**
     * Constructor for this class taking stream name and print stream to write to
     * 
     * @param streamName
     *            the name of the sink to construct
     * @param stream
     *            the print stream to write to
     */

    public StreamSink(String streamName, PrintStream stream) {
        super(streamName);
        m_stream = stream;
    }

    /**
     * Send the given string to the underlying stream
     * 
     * @param toWrite
     *            the string to write
     * @param flush
     *            whether to flush the underlying stream or not
     * 
     */
    @Override
    public synchronized void write(String toWrite, boolean flush) {
        // Each string is written as its own line, with the platform line separator appended.
        m_stream.println(toWrite);
        if (flush) {
            // Without flush the text may stay buffered in the PrintStream until a later flush.
            m_stream.flush();
        }
    }

    /**
     * Flush the underlying stream
     */

    @Override
    public synchronized void flushSink() {
        m_stream.flush();
    }

}
