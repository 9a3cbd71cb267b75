package com.tibco.infra.tools.log;

import com.tibco.infra.tools.io.Sink;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Class representing a role for trace messages. Contains links to trace sinks functioning as IO
 * streams.
 */

class Role {
    /**
     * The name of this Role
     */
    String m_name;

    /**
     * Flag indicating whether this role is enabled
     */
    boolean isEnabled;

    /**
     * Vector of sinks mapped to this role
     */
    Vector m_sinks;

    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write methods.
     */
    private final SimpleDateFormat dateFormat;

    /**
     * Construct a Role with given name
     * 
     * @param roleName
     *            the name of this role
     */
    public Role(String roleName) {
        m_name = roleName;
        m_sinks = new Vector();
        isEnabled = true;
        // The pattern gives output such as "2020 Jan 05 13:04:05:123 UTC", using the default
        // locale and time zone.
        dateFormat = new SimpleDateFormat("yyyy MMM dd HH:mm:ss:SSS z");
    }

    /**
     * Return the name of this Role
     * 
     * @return the name of this Role
     */

    @Override
    public String toString() {
        return m_name;
    }

    /**
     * Add a Sink to this role
     * 
     * @param sink
     *            the sink to be added to this role
     */

    public void addSink(Sink sink) {
        m_sinks.add(sink);
    }

    /**
     * Remove the Sink with the given name from this role
     * 
     * @param sinkName
     *            the name of the sink to be removed
     */

    public void removeSink(String sinkName) {
        int sinkCount = m_sinks.size();
        for (int i = 0; i < sinkCount; i++) {
            Sink sink = (Sink) m_sinks.elementAt(i);
            // A sink with a null name throws NullPointerException here.
            if (sink.getSinkName().equals(sinkName)) {
                // Returning immediately after removal keeps the loop from reading past the
                // shrunken vector.
                m_sinks.remove(sink);
                return;
            }
        }
    }

    /**
     * Write the given message to all sinks associated with this Role
     * 
     * @param msgPrefix
     *            a prefix to write before message text
     * @param msgText
     *            the message text to write
     */

    public synchronized void write(String msgPrefix, String msgText) {
        if (!isEnabled) {
            return;
        }

        int sinkCount = m_sinks.size();
        for (int i = 0; i < sinkCount; i++) {
            Sink sink = (Sink) m_sinks.elementAt(i);
            // Both null and empty prefixes mean the text is written unchanged.
            if ((msgPrefix == null) || msgPrefix.equals("")) {
                sink.write(msgText);
            } else {
                sink.write(msgPrefix + ": " + msgText);
            }
        }
    }

    /**
     * Write the given message to all sinks associated with this Role, message is
     * prepended with a timestamp if prependDate is true
     * 
     * @param prependDate
     *            flag to indicate whether timestamp should be prepended to this message
     * @param msgPrefix
     *            a prefix to write before message text
     * @param msgText
     *            the message text to write
     */

    public synchronized void write(boolean prependDate, String msgPrefix, String msgText) {
        if (!isEnabled) {
            return;
        }

        int sinkCount = m_sinks.size();
        for (int i = 0; i < sinkCount; i++) {
            Sink sink = (Sink) m_sinks.elementAt(i);
            String prefix = "";
            if (prependDate == true) {
                // The date is taken again for each sink, so sinks may see slightly different
                // stamps.
                Date date = new Date();
                prefix = dateFormat.format(date).toString() + " ";
            }
            if ((msgPrefix == null) || msgPrefix.equals("")) {
                sink.write(prefix + msgText);
            } else {
                sink.write(prefix + msgPrefix + " " + msgText);
            }
        }
    }

    /**
     * enable this Role
     */

    public void enable() {
        isEnabled = true;
    }

    /**
     * disable this Role
     */

    public void disable() {
        isEnabled = false;
    }

}
