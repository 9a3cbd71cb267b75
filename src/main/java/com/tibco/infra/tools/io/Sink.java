package com.tibco.infra.tools.io;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * This abstract class encapsulates an output stream.
 */

public abstract class Sink {
    /**
     * The name of this sink.
     */
    String m_name;

    /**
     * Create a Sink with a given name
     * 
     * @param sinkname
     *            the name of this sink
     */
    public Sink(String sinkname) {
        // The name is what Role.removeSink matches on, so two sinks in one role with the same name
        // are indistinguishable there.
        m_name = sinkname;
    }

    /**
     * Create a Sink with name "sink"
     */
    public Sink() {
        m_name = "sink";
    }

    /**
     * Get the name of this sink
     * 
     * @return The name of this sink
     */
    public String getSinkName() {
        return m_name;
    }

    /**
     * Set the name of this sink
     * 
     * @param name
     *            the new name of this sink
     */
    public void setSinkName(String name) {
        m_name = name;
    }

    /**
     * Configure this sink using a Hashtable of keys and values. All keys and values should be strings.
     * 
     * @param config
     *            Configuration properties for this sink.
     */
    public void configure(Hashtable config) {

    }

    /**
     * Initialise this sink before writing to it.
     * 
     * @exception SinkInitializationException
     *                Thrown if initialisation of the sink is unsuccessful.
     */

    public void initialize() throws SinkInitializationException {

    }

    /**
     * Terminate this sink, closing any underlying streams.
     */
    public void terminate() {
        // The base behaviour only flushes; subclasses that own files override this to close them.
        flushSink();
    }

    /**
     * Terminate this sink, closing any underlying streams.
     */
    @Override
    public void finalize() {
        // Terminating from finalize means an unreferenced sink still flushes, but only if and when
        // the collector runs it.
        terminate();
    }

    /**
     * Method overridden by subclasses to flush data to the underlying stream.
     */
    public abstract void flushSink();

    /**
     * Send a string to the underlying stream and flush it.
     * 
     * @param toWrite
     *            the string to send to the underlying stream.
     */

    public void write(String toWrite) {
        // This single-argument form always flushes, which is what Role uses for every message.
        write(toWrite, true);
    }

    /**
     * Method overridden by subclasses to send a string to the underlying stream.
     * 
     * @param toWrite
     *            the string to send to the underlying stream.
     * @param flush
     *            flag indicating whether this stream should be flushed.
     */

    public abstract void write(String toWrite, boolean flush);

    /**
     * Render the stack trace of given throwable as string, and write to the underlying stream
     * 
     * @param throwable
     *            the Throwable whose stack trace is to be written
     * @param sync
     *            flag indicating whether the stream should be flushed after writing
     * 
     */

    public synchronized void write(Throwable throwable, boolean sync) {
        // The stack trace is rendered fully before writing, so a multi-line trace goes out as one
        // write call.
        write(stackTraceAsString(throwable), sync);
    }

    /**
     * Render the stack trace of given throwable as string
     * 
     * @param throwable
     *            the Throwable whose stack trace is to be rendered
     * @return the stacktrace printed as String
     * 
     */
    public static String stackTraceAsString(Throwable throwable) {
        // The writer is closed before reading the buffer so that all buffered text reaches the
        // byte stream.
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        PrintWriter pwriter = new PrintWriter(ostream);
        throwable.printStackTrace(pwriter);
        pwriter.close();
        // Bytes are decoded with the platform default charset, the same one PrintWriter used to
        // encode them.
        return ostream.toString();
    }

}
