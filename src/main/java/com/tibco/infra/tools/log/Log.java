package com.tibco.infra.tools.log;

import com.tibco.infra.tools.io.Sink;
import com.tibco.infra.tools.io.StreamSink;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Class to index roles to IO Sinks for tracing
 */

public class Log {

    public static final String LOG_LEVEL_ERROR = "error";
    public static final String LOG_LEVEL_WARN = "warn";
    public static final String LOG_LEVEL_INFO = "info";
    public static final String LOG_LEVEL_DEBUG = "debug";

    public static final Role INFO = new Role(LOG_LEVEL_INFO); // info level information
    public static final Role DEBUG = new Role(LOG_LEVEL_DEBUG); // detailed info for debugging
    public static final Role WARN = new Role(LOG_LEVEL_WARN); // warnings
    public static final Role ERROR = new Role(LOG_LEVEL_ERROR); // error messages

    private Sink defaultSink;
    private HashMap roles;
    private static Log standardLog;
    private String msgPrefix;
    private boolean flush = false;
    private boolean prependDate = false;

    static {
        // The standard log sends every level to one stdout sink, so all levels share that stream.
        StreamSink defaultSink = new StreamSink("stdout");
        standardLog = new Log("");

        // map roles to the default sink
        standardLog.addMapping(LOG_LEVEL_INFO, defaultSink);
        standardLog.addMapping(LOG_LEVEL_WARN, defaultSink);
        standardLog.addMapping(LOG_LEVEL_ERROR, defaultSink);
        standardLog.addMapping(LOG_LEVEL_DEBUG, defaultSink);

        // debug messages are disabled by default
        standardLog.disable(LOG_LEVEL_DEBUG);

    }

    /**
     * Construct this class, configuring the <CODE>msgPrefix</CODE>
     * 
     * @param msgPrefix
     *            the message prefix
     */

    public Log(String msgPrefix) {
        // This sink is never mapped to any role; roles start with no sinks until addMapping is
        // called.
        defaultSink = new StreamSink("default");
        this.msgPrefix = msgPrefix;
        roles = new HashMap();
        // Each Log registers its own Role objects for the four levels, so sinks and enable
        // state are kept per Log.
        roles.put(WARN.toString(), new Role(LOG_LEVEL_WARN));
        roles.put(INFO.toString(), new Role(LOG_LEVEL_INFO));
        roles.put(DEBUG.toString(), new Role(LOG_LEVEL_DEBUG));
        roles.put(ERROR.toString(), new Role(LOG_LEVEL_ERROR));
    }

    /**
     * 
     * Construct this class, configuring sink with given parameters
     * 
     * @param msgPrefix
     *            the message prefix
     * @param sinkParams
     *            a Hashtable of parameters for the constructed sink
     * @exception LogException
     *                thrown on error creating this class
     */

    public Log(String msgPrefix, Hashtable sinkParams) throws LogException {
        // Only the flush key is read here, and the flag is stored but never passed to the sinks
        // when writing.
        this(msgPrefix);

        // the "flush" parameter turns on flushing
        if ((sinkParams.get("flush") != null) && sinkParams.get("flush").equals("true")) {
            flush = true;
        }
    }

    /**
     * Get the message prefix
     * 
     * @return the current message prefix
     */

    public String getMsgPrefix() {
        return msgPrefix;
    }

    /**
     * Set the message prefix
     * 
     * @param msgPrefix
     *            the new message prefix
     */
    public void setMsgPrefix(String msgPrefix) {
        this.msgPrefix = msgPrefix;
    }

    /**
     * Set the flush flag
     * 
     * @param flush
     *            a flag to indicate whether to flush the underlying stream on write
     */

    public void setFlush(boolean flush) {
        this.flush = flush;
    }

    /**
     * Set a flag to control if messages should have a timestamp
     * 
     * @param prependDate
     *            boolean flag <CODE>true</CODE> causes date to be printed
     */

    public void prependDate(boolean prependDate) {
        this.prependDate = prependDate;
    }

    /**
     * Map a sink to a role
     * 
     * @param roleName
     *            - the name of the mapped role
     * @param sinkHandle
     *            - the sink thats mapped to the given role
     */

    public void addMapping(String roleName, Sink sinkHandle) {
        // An unknown role name creates a new role, enabled by default.
        Role role = (Role) roles.get(roleName);
        if (role == null) {
            role = new Role(roleName);
            roles.put(roleName, role);
        }
        // Adding the same sink twice makes every message be written twice.
        role.addSink(sinkHandle);
    }

    /**
     * Remove the mapping of a sink to a role
     * 
     * @param roleName
     *            - the role name to unmap
     * @param sinkName
     *            - the sink name to unmap
     */

    public void removeMapping(String roleName, String sinkName) {
        // Only the first sink with a matching name is removed from the role.
        Role role = (Role) roles.get(roleName);
        if (role == null) {
            return;
        }
        role.removeSink(sinkName);
    }

    /**
     * Enable roleName
     * 
     * @param roleName
     *            - role to be enabled
     */

    public void enable(String roleName) {
        Role role = (Role) roles.get(roleName);

        if (role == null) {
            return;
        } else {
            role.enable();
        }
    }

    /**
     * Disable roleName
     * 
     * @param roleName
     *            - role to be disabled
     */

    public void disable(String roleName) {
        Role role = (Role) roles.get(roleName);

        if (role == null) {
            return;
        } else {
            role.disable();
        }
    }

    /**
     * Indicates whether roleName is enabled
     * 
     * @param roleName
     *            - role to be checked
     * 
     * @return true if enabled , false otherwise
     */

    public boolean isEnabled(String roleName) {
        Role role = (Role) roles.get(roleName);

        if (role == null) {
            return false;
        } else {
            // Unknown roles report false rather than throwing.
            return role.isEnabled;
        }
    }

    /**
     * return an Iterator for the defined roles
     * 
     * @return Iterator
     */

    public Iterator getRoles() {
        return roles.values().iterator();
    }

    /**
     * enable all roles
     */

    public void enable() {
        for (Iterator iterator = getRoles(); iterator.hasNext();) {
            ((Role) iterator.next()).enable();
        }
    }

    /**
     * disable all roles
     */
    public void disable() {
        for (Iterator iterator = getRoles(); iterator.hasNext();) {
            ((Role) iterator.next()).disable();
        }
    }

    /**
     * Log a message given a role name and a message Object
     * 
     * @param roleName
     *            - message will be mapped to role with this roleName
     * @param message
     *            - message object to be logged
     */
    public synchronized void log(String roleName, Object message) {
        // Messages for unknown roles are dropped silently; a null message throws
        // NullPointerException.
        Role role = (Role) roles.get(roleName);
        if (role != null) {
            // Unlike Role.write with two arguments, this path joins the prefix with a space rather
            // than ": ".
            role.write(prependDate, getMsgPrefix(), message.toString());
        }
    }

    public static void info(Object message) {
        getStandardLog().log(LOG_LEVEL_INFO, message);
    }

    public static void warn(Object message) {
        getStandardLog().log(LOG_LEVEL_WARN, message);
    }

    public static void debug(Object message) {
        getStandardLog().log(LOG_LEVEL_DEBUG, message);
    }

    public static void error(Object message) {
        getStandardLog().log(LOG_LEVEL_ERROR, message);
    }

    /**
     * Returns the standard log, used by static methods of Log
     */
    public static Log getStandardLog() {
        return standardLog;
    }

    /**
     * Sets the standard log, used by static methods of Log
     */
    public static void setStandardLog(Log standardLog) {
        // Replacing the standard log redirects all the static info, warn, debug and error calls.
        Log.standardLog = standardLog;
    }

    public static String stackTraceAsString(Throwable throwable) {
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        PrintWriter pwriter = new PrintWriter(ostream);
        throwable.printStackTrace(pwriter);
        pwriter.close();
        return ostream.toString();
    }

}
