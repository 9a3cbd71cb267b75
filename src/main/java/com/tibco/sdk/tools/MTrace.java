package com.tibco.sdk.tools;

import com.tibco.sdk.MException;
import com.tibco.sdk.MMessageBundle;
import com.tibco.sdk.MRuntimeException;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.MTree;
import com.tibco.sdk.internal.EmptyEnumeration;
import com.tibco.sdk.metadata.MData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Routes trace text to sinks grouped by role name. Every mapping made on any instance is also made
 * on the shared s_sdkTrace under the same role name.
 */
public class MTrace {
    // Must be initialized before s_sdkTrace, whose constructor locks on it.
    private static Object instanceLock = new Object();

    /**
     * Shared instance that collects the sinks of all other instances. The sdk* methods and
     * stackTrace write through it.
     */
    public static MTrace s_sdkTrace = new MTrace();
    private static int instanceCount = 0;

    private static boolean dataManagerDirSet = false;

    /**
     * Creates a default instance on first use unless one was set with setDefaultTrace.
     */
    public static MTrace getDefaultTrace() {
        if (defMTrace == null)
            defMTrace = new MTrace();
        return defMTrace;
    }

    /**
     * Each instance takes the next number from the shared counter as its id, which keeps its sink
     * names distinct on s_sdkTrace.
     */
    public MTrace(String prefix) {
        msgPrefix = prefix;
        synchronized (instanceLock) {
            instanceCount++;
            instanceId = Integer.toString(instanceCount);
        }
        // Once any instance sees DataManager.Directory set, the flag stays true for all instances
        // and changes how trace(role, trackingInfo, msg) builds its output.
        if (System.getProperty("DataManager.Directory") != null)
            dataManagerDirSet = true;
    }

    public MTrace() {
        this((String) null);
    }

    /**
     * Creates the role on first use. On any other instance the sink is also added to the same role
     * on s_sdkTrace, keyed by its name plus this instance's id, so two instances can each map a
     * sink called "log" without replacing each other's entry.
     */
    public void addMapping(String role, MSink sink) {
        MRole cnRole = ((MRole) roles.get(role));
        if (cnRole == null) {
            cnRole = new MRole(role);
            roles.put(role, cnRole);
        }
        cnRole.addSink(sink);
        if (this == s_sdkTrace)
            return;
        MRole sdkRole = s_sdkTrace.getRole(role);
        if (sdkRole == null) {
            sdkRole = new MRole(role);
            s_sdkTrace.roles.put(role, sdkRole);
        }
        sdkRole.addSink(sink.getName() + instanceId, sink);
    }

    /**
     * Reverses addMapping: removes the sink by name here, and by name plus instance id on
     * s_sdkTrace. If this instance has no such role, the shared entry is left in place.
     */
    public void removeMapping(String role, String sinkName) {
        MRole cnRole = ((MRole) roles.get(role));
        if (cnRole == null)
            return;
        else
            cnRole.removeSink(sinkName);
        MRole sdkRole = s_sdkTrace.getRole(role);
        if (sdkRole == null)
            return;
        else
            sdkRole.removeSink(sinkName + instanceId);
    }

    public void disable() {

        for (Enumeration e = getRoles(); e.hasMoreElements();) {
            MRole role = (MRole) e.nextElement();
            role.disable();
        }
    }

    public void disable(String roleId) {

        MRole role = (MRole) roles.get(roleId);
        if (role == null)
            return;
        role.disable();
    }

    public void enable() {

        for (Enumeration e = getRoles(); e.hasMoreElements();) {
            MRole role = (MRole) e.nextElement();
            role.enable();
        }
    }

    public void enable(String roleId) {

        MRole role = (MRole) roles.get(roleId);
        if (role == null)
            return;
        role.enable();
    }

    public Enumeration getRoles() {
        return (roles.elements());
    }

    /**
     * An unknown role yields an empty enumeration, never null.
     */
    public Enumeration getSinks(String roleId) {
        MRole role = (MRole) roles.get(roleId);
        if (role == null)
            return EmptyEnumeration.getInstance();
        return role.getSinks();
    }

    /**
     * A sink mapped to several roles appears only once, because duplicates are dropped by equals.
     * Order follows the role table's enumeration.
     */
    public Enumeration getSinks() {
        Vector sinkss = new Vector();
        for (Enumeration roles = getRoles(); roles.hasMoreElements();) {
            MRole role = (MRole) roles.nextElement();
            for (Enumeration sinks = role.getSinks(); sinks.hasMoreElements();) {
                MSink sink = (MSink) sinks.nextElement();
                if (sinkss.indexOf(sink) > -1) {
                    continue;
                }
                sinkss.addElement(sink);
            }
        }
        return sinkss.elements();
    }

    /**
     * Uses the debug role and the fixed category "Application".
     */
    public void debug(String debugMsg, MTrackingInfo trackingInfo) {
        debug(DEBUG, debugMsg, trackingInfo);
    }

    public void debug(String role, String msg, MTrackingInfo trackingInfo) {
        traceWithCategory(role, "Application", trackingInfo, msg);
    }

    /**
     * The role comes from the catalog entry for msgId, not from the caller. Nothing is written
     * when ex is null or when the resolved role has no mapping here.
     */
    public void trace(String msgId, Throwable ex, MTrackingInfo trackingInfo) {
        if (ex == null)
            return;
        MRole cnRole = resolveRole(msgId);
        if (cnRole != null) {
            String role = cnRole.getRoleName();
            cnRole.writeError(formatErrorLine(role, msgId), ex, trackingInfoText(role, trackingInfo));
        }
    }

    /**
     * Only SDK exception types are traced, and their error code is used as the catalog message id.
     */
    public void trace(Throwable ex, MTrackingInfo trackingInfo) {
        if (!(ex instanceof MException) && !(ex instanceof MRuntimeException)) {
            System.out.println("Cannot trace non MException or MRuntimeException class");
            return;
        }
        if (ex == null)
            return;

        String msgId = null;

        if (ex instanceof MException) {
            msgId = ((MException) ex).getErrorCode();
        } else {
            msgId = ((MRuntimeException) ex).getErrorCode();
        }
        MRole cnRole = resolveRole(msgId);
        if (cnRole != null) {
            String role = cnRole.getRoleName();
            cnRole.writeError(formatErrorLine(role, msgId), ex, trackingInfoText(role, trackingInfo));
        }
    }

    void trace(String msgId, Throwable ex, MTrackingInfo trackingInfo, MData data) {
        if (ex == null)
            return;
        MRole cnRole = resolveRole(msgId);
        if (cnRole != null) {
            String role = cnRole.getRoleName();
            cnRole.writeError(formatErrorLine(role, msgId), ex, trackingInfoText(role, trackingInfo));
        }
    }

    /**
     * The message will include a message prefix, time stamp, role, category,
     * message id, tracking information and a message gathered by extracting the
     * parameterized data from the message catalog using the msgId
     * 
     * @param msgId - id of message to extract from message catalog using
     *          parameterized data
     * @param trackingInfo - tracking information
     */

    public void trace(String msgId, MTrackingInfo trackingInfo) {
        String msg = MMessageBundle.getMessage(msgId);
        traceWithTracking(msgId, trackingInfo, msg);
    }

    /**
     * The message will include a message prefix, time stamp, role, category,
     * message id, tracking information and a message gathered by extracting the
     * parameterized data from the message catalog using the msgId
     * 
     * @param msgId - id of message to extract from message catalog using
     *          parameterized data
     * @param trackingInfo - tracking information
     * @param args - a single Object that will be inserted into the string
     */

    public void trace(String msgId, MTrackingInfo trackingInfo, Object args) {
        String msg = MMessageBundle.getMessage(msgId, args);
        traceWithTracking(msgId, trackingInfo, msg);
    }

    /**
     * The message will include a message prefix, time stamp, role, category,
     * message id, tracking information and a message gathered by extracting the
     * parameterized data from the message catalog using the msgId
     * 
     * @param msgId - id of message to extract from message catalog using
     *          parameterized data
     * @param trackingInfo - tracking information
     * @param args0 - Object that will be inserted into the string
     * @param args1 - Object that will be inserted into the string
     */

    public void trace(String msgId, MTrackingInfo trackingInfo, Object args0, Object args1) {

        String msg = MMessageBundle.getMessage(msgId, args0, args1);
        traceWithTracking(msgId, trackingInfo, msg);
    }

    /**
     * The message will include a message prefix, time stamp, role, category,
     * message id, tracking information and a message gathered by extracting the
     * parameterized data from the message catalog using the msgId
     * 
     * @param msgId - id of message to extract from message catalog using
     *          parameterized data
     * @param trackingInfo - tracking information
     * @param args0 - Object that will be inserted into the string
     * @param args1 - Object that will be inserted into the string
     * @param args2 - Object that will be inserted into the string
     */

    public void trace(String msgId, MTrackingInfo trackingInfo, Object args0, Object args1, Object args2) {

        String msg = MMessageBundle.getMessage(msgId, args0, args1, args2);
        traceWithTracking(msgId, trackingInfo, msg);
    }

    /**
     * The message will include a message prefix, time stamp, role, category,
     * message id, tracking information and a message gathered by extracting the
     * parameterized data from the message catalog using the msgId
     * 
     * @param msgId - id of message to extract from message catalog using
     *          parameterized data
     * @param trackingInfo - tracking information
     * @param args0 - Object that will be inserted into the string
     * @param args1 - Object that will be inserted into the string
     * @param args2 - Object that will be inserted into the string
     * @param args3 - Object that will be inserted into the string
     */
    public void trace(String msgId, MTrackingInfo trackingInfo, Object args0, Object args1, Object args2, Object args3) {

        String msg = MMessageBundle.getMessage(msgId, args0, args1, args2, args3);
        traceWithTracking(msgId, trackingInfo, msg);
    }

    /**
     * The message will include a message prefix, time stamp, role, category,
     * message id, tracking information and a message gathered by extracting the
     * parameterized data from the message catalog using the msgId
     * 
     * @param msgId - id of message to extract from message catalog using
     *          parameterized data
     * @param trackingInfo - tracking information
     * @param args0 - Object that will be inserted into the string
     * @param args1 - Object that will be inserted into the string
     * @param args2 - Object that will be inserted into the string
     * @param args3 - Object that will be inserted into the string
     * @param args4 - Object that will be inserted into the string
     */

    public void trace(String msgId, MTrackingInfo trackingInfo, Object args0, Object args1, Object args2, Object args3,
            Object args4) {

        String msg = MMessageBundle.getMessage(msgId, args0, args1, args2, args3, args4);
        traceWithTracking(msgId, trackingInfo, msg);
    }

    /**
     * The message will include a message prefix, time stamp, role, category,
     * message id, tracking information and a message gathered by extracting the
     * parameterized data from the message catalog using the msgId
     * 
     * @param msgId - id of message to extract from message catalog using
     *          parameterized data
     * @param trackingInfo - tracking information
     * @param args0 - Object that will be inserted into the string
     * @param args1 - Object that will be inserted into the string
     * @param args2 - Object that will be inserted into the string
     * @param args3 - Object that will be inserted into the string
     * @param args4 - Object that will be inserted into the string
     * @param args5 - Object that will be inserted into the string
     */

    public void trace(String msgId, MTrackingInfo trackingInfo, Object args0, Object args1, Object args2, Object args3,
            Object args4, Object args5) {

        String msg = MMessageBundle.getMessage(msgId, args0, args1, args2, args3, args4, args5);
        traceWithTracking(msgId, trackingInfo, msg);
    }

    /**
     * The message will include a message prefix, time stamp, role, category,
     * message id, tracking information and a message gathered by extracting the
     * parameterized data from the message catalog using the msgId
     * 
     * @param msgId - id of message to extract from message catalog using
     *          parameterized data
     * @param trackingInfo - tracking information
     * @param args0 - Object that will be inserted into the string
     * @param args1 - Object that will be inserted into the string
     * @param args2 - Object that will be inserted into the string
     * @param args3 - Object that will be inserted into the string
     * @param args4 - Object that will be inserted into the string
     * @param args5 - Object that will be inserted into the string
     * @param args6 - Object that will be inserted into the string
     */

    public void trace(String msgId, MTrackingInfo trackingInfo, Object args0, Object args1, Object args2, Object args3,
            Object args4, Object args5, Object args6) {

        String msg = MMessageBundle.getMessage(msgId, args0, args1, args2, args3, args4, args5, args6);
        traceWithTracking(msgId, trackingInfo, msg);
    }

    /**
     * The message will include a message prefix, time stamp, role, category,
     * message id, tracking information and a message gathered by extracting the
     * parameterized data from the message catalog using the msgId
     * 
     * @param msgId - id of message to extract from message catalog using
     *          parameterized data
     * @param trackingInfo - tracking information
     * @param args0 - Object that will be inserted into the string
     * @param args1 - Object that will be inserted into the string
     * @param args2 - Object that will be inserted into the string
     * @param args3 - Object that will be inserted into the string
     * @param args4 - Object that will be inserted into the string
     * @param args5 - Object that will be inserted into the string
     * @param args6 - Object that will be inserted into the string
     * @param args7 - Object that will be inserted into the string
     */

    public void trace(String msgId, MTrackingInfo trackingInfo, Object args0, Object args1, Object args2, Object args3,
            Object args4, Object args5, Object args6, Object args7) {

        String msg = MMessageBundle.getMessage(msgId, args0, args1, args2, args3, args4, args5, args6, args7);
        traceWithTracking(msgId, trackingInfo, msg);
    }

    /**
     * The message will include a message prefix, time stamp, role, category,
     * message id, tracking information and a message gathered by extracting the
     * parameterized data from the message catalog using the msgId
     * 
     * @param msgId - id of message to extract from message catalog using
     *          parameterized data
     * @param trackingInfo - tracking information
     * @param args - an array of Objects that will be inserted into specific
     *          locations in the string
     */

    public void trace(String msgId, MTrackingInfo trackingInfo, Object args[]) {
        String msg = MMessageBundle.getMessage(msgId, args);
        traceWithTracking(msgId, trackingInfo, msg);
    }

    /**
     * A specified message will be sent to the sinks mapped to the specified
     * role. The message will include msgPrefix, TimeStamp, role, category, the
     * code AESDKJ-0000, tracking information and message.
     * 
     * @param role - Role Id
     * @param category - Category of Message
     * @param msgId - text of the message
     * @param trackingInfo - trackingInfo
     */

    public void debug(String role, String category, String msgId, MTrackingInfo trackingInfo) {
        traceWithCategory(role, category, trackingInfo, msgId);
    }

    /**
     * @return Status of role's sink at that point of time.
     */

    public boolean isRoleActive(String roleName) {

        // An unknown role reports false.
        MRole role = (MRole) roles.get(roleName);
        if (role == null)
            return (false);
        return (role.isActive());

    }

    String getAdditionalMsgPrefix() {

        return (additionalMsgPrefix);
    }

    void setAdditionalMsgPrefix(String prefix) {

        additionalMsgPrefix = prefix;
    }

    /**
     * Replaces the instance returned by getDefaultTrace. Null makes the next getDefaultTrace call
     * create a fresh one.
     */
    public static void setDefaultTrace(MTrace theTrace) {
        defMTrace = theTrace;
    }

    public static boolean hasDefaultTrace() {
        if (defMTrace != null)
            return true;
        return false;
    }

    /**
     * Returns the first sink with that name across all roles, or null. Names are compared as
     * given, without the instance-id suffix used on s_sdkTrace.
     */
    public MSink getSink(String name) {
        for (Enumeration sinks = getSinks(); sinks.hasMoreElements();) {
            MSink sink = (MSink) sinks.nextElement();
            if (sink.getName().equals(name)) {
                return (sink);
            }
        }
        return (null);
    }

    public MRole getRole(String name) {

        return ((MRole) roles.get(name));
    }

    /**
     * Without a custom format, the zone text is built from the zone and daylight offsets now in
     * effect. For +5:30 the offset is 5.5 hours; the whole hours are 5, and 5.5 % 5 = 0.5 gives 30
     * minutes, so the text is "+0530". For -3:30 it is "-0330".
     */
    public String getTimeStamp() {
        String timeZone = "";
        String format;
        if (getTimeStampFormat() == null) {
            Calendar calendar = Calendar.getInstance();
            int hour_in_millisecs = 60 * 60 * 1000;

            int offset_in_millisecs = calendar.get(Calendar.DST_OFFSET);
            offset_in_millisecs += (calendar.get(Calendar.ZONE_OFFSET));

            double offset_in_hours = offset_in_millisecs / (double) hour_in_millisecs;
            int to_hours = (int) (offset_in_hours);
            int to_minutes = Math.abs(((int) (60 * (offset_in_hours % to_hours))));

            String hourstr = (to_hours >= 0) ? "+" : "-";

            hourstr += Math.abs(to_hours) < 10 ? "0" + String.valueOf(Math.abs(to_hours)) : String.valueOf(Math
                .abs(to_hours));
            hourstr += to_minutes < 10 ? "0" + String.valueOf(to_minutes) : String.valueOf(to_minutes);

            timeZone = hourstr;
            // The offset digits contain no pattern letters, so SimpleDateFormat copies them as
            // literal text after the quoted GMT.
            format = "yyyy MMM dd HH:mm:ss:SSS 'GMT' " + timeZone;
        }

        else {
            format = getTimeStampFormat();
        }
        // Locale.US keeps month names in English whatever the default locale is. A custom format
        // is passed through unchanged.
        SimpleDateFormat dateformat = new SimpleDateFormat(format, Locale.US);
        Date date = new Date();
        return (dateformat.format(date));
    }

    /**
     * Writes "<prefix> : <timestamp> <msg>" when a prefix is set, otherwise "<timestamp> : <msg>".
     * The error count rises only when role is the ERROR constant itself.
     */
    public void trace(String role, String msg) {

        if (role == null)
            return;
        if (role == MTrace.ERROR)
            incrementError();

        MRole cnRole = (MRole) roles.get(role);
        if (cnRole != null) {
            if (getMsgPrefix() == null) {

                cnRole.writeAll(getTimeStamp() + " : " + msg);
            } else {
                cnRole.writeAll(getMsgPrefix() + " : " + getTimeStamp() + " " + msg);
            }
        }
    }

    /**
     * A null role writes nothing. The throwable goes to the role's sinks without a formatted
     * header.
     */
    public void trace(String role, Throwable t) {
        if (role == null)
            return;

        if (role == MTrace.ERROR)
            incrementError();

        MRole cnRole = (MRole) roles.get(role);
        if (cnRole != null)
            cnRole.writeError(t);
    }

    void trace(String role, MTrackingInfo trackingInfo, MData data) {
        // Intentionally does nothing.
    }

    /* Internal support methods */
    private MRole resolveRole(String msgId) {
        // The catalog roles ERROR, WARN, INFO and DEBUG, in any case, map to the role-table keys.
        // Any other name is looked up unchanged.
        String role = MMessageBundle.getRole(msgId);
        if (role.equalsIgnoreCase("ERROR"))
            role = ERROR;
        else if (role.equalsIgnoreCase("WARN"))
            role = WARN;
        else if (role.equalsIgnoreCase("INFO"))
            role = INFO;
        else if (role.equalsIgnoreCase("DEBUG"))
            role = DEBUG;
        return (MRole) roles.get(role);
    }

    /**
     * Maps the four standard role keys to display names. Any other role name is returned unchanged
     * and printed as the level.
     */
    private String roleToLevelName(String msgRole) {
        String rc = msgRole;
        if (rc.equals(MTrace.ERROR)) {
            rc = ERROR_DISPLAY_NAME;
        } else if (rc.equals(MTrace.WARN)) {
            rc = WARN_DISPLAY_NAME;
        } else if (rc.equals(MTrace.INFO)) {
            rc = INFO_DISPLAY_NAME;
        } else if (rc.equals(MTrace.DEBUG)) {
            rc = DEBUG_DISPLAY_NAME;
        }
        return rc;
    }

    /**
     * Builds "<timestamp> [prefix] <level> [<category>] <code> [thread] [msg] [info]" and skips
     * null parts. Formatting an Error-level line also counts it as an error.
     */
    private String formatLine(String prefix, String level, String category, String code, String msg, String info) {
        // This is a reference comparison, and it matches because roleToLevelName returns this same
        // constant.
        if (level == ERROR_DISPLAY_NAME) {
            incrementError();
        }
        StringBuffer tmp = new StringBuffer();
        tmp.append(getTimeStamp());
        if (prefix != null) {
            tmp.append(" ").append(prefix);
        }
        tmp.append(" ").append(level);
        tmp.append(" [").append(category).append("] ").append(code);
        if (m_shouldPrintThreadName) {
            String name = Thread.currentThread().getName();
            // An empty thread name adds nothing to the line.
            if (name.length() > 0) {
                tmp.append(" [").append(name).append("] ");
            }
        }
        if (msg != null) {
            tmp.append(" ").append(msg);
        }
        if (info != null) {
            tmp.append(" ").append(info);
        }
        return tmp.toString();
    }

    /**
     * Builds the header only: msg and info are null, so callers append their own text after it.
     */
    private String formatErrorLine(String role, String msgId) {

        return formatLine(getMsgPrefix(), roleToLevelName(role), MMessageBundle.getCategory(msgId),
                MMessageBundle.getErrorCode(msgId), null, null);
    }

    /**
     * Null tracking info gives an empty string, so callers' output still keeps its separating
     * spaces.
     */
    private String trackingInfoText(String role, MTrackingInfo trackingInfo) {

        if (trackingInfo == null)
            return "";
        String trackingValue = "";
        trackingValue = "tracking=" + trackingInfo.toString();

        return trackingValue;
    }

    /**
     * The caller picks role, category and code. Nothing is written for a null or unmapped role.
     */
    public void customTrace(String msgId, String role, String category, MTrackingInfo trackingInfo, String msg) {
        if (role == null)
            return;
        MRole cnRole = (MRole) roles.get(role);
        if (cnRole != null) {
            String prefix = getMsgPrefix();
            String info = trackingInfoText(role, trackingInfo);
            String text = formatLine(prefix, roleToLevelName(role), category, msgId, msg, info);
            cnRole.writeAll(text);
        }
    }

    /**
     * Here role is treated as a catalog message id, which decides both the role and the code.
     */
    public void customTrace(String role, MTrackingInfo trackingInfo, String msg) {
        traceWithTracking(role, trackingInfo, msg);
    }

    /**
     * With DataManager.Directory set, role is used as a catalog message id and msg is appended as
     * is. Otherwise the cast selects the one-argument overload, so msg is inserted into the
     * catalog message for that id.
     */
    public void trace(String role, MTrackingInfo trackingInfo, String msg) {

        if (MTrace.dataManagerDirSet)
            traceWithTracking(role, trackingInfo, msg);
        else {
            trace(role, trackingInfo, (Object) msg);
        }
    }

    /**
     * Writes the header, msg and tracking text separated by single spaces.
     */
    private void traceWithTracking(String msgId, MTrackingInfo trackingInfo, String msg) {

        MRole cnRole = resolveRole(msgId);
        if (cnRole != null) {
            String role = cnRole.getRoleName();
            String prefix = formatErrorLine(role, msgId);
            String info = trackingInfoText(role, trackingInfo);
            cnRole.writeAll(prefix + " " + msg + " " + info);
        }
    }

    /**
     * A specified message will be sent to the sinks mapped to the specified
     * role. The message will include msgPrefix, TimeStamp, role, category, the
     * code AESDKJ-0000, tracking information and message.
     * 
     * @param role - Role Id
     * @param category - category of the message
     * @param trackingInfo - tracking Information
     * @param msg - text of the message
     */
    private void traceWithCategory(String role, String category, MTrackingInfo trackingInfo, String msg) {

        if (role == null)
            return;

        MRole cnRole = (MRole) roles.get(role);
        if (cnRole != null) {
            String prefix = getMsgPrefix();
            String info = trackingInfoText(role, trackingInfo);
            String text = formatLine(prefix, roleToLevelName(role), category, "AESDKJ-0000", msg, info);
            cnRole.writeAll(text);
        }
    }

    public void error(String msg) {

        trace(MTrace.ERROR, msg);
    }

    public void warn(String msg) {

        trace(MTrace.WARN, msg);
    }

    public void info(String msg) {

        trace(MTrace.INFO, msg);
    }

    public void debug(String msg) {

        trace(MTrace.DEBUG, msg);
    }

    /**
     * The sdk* methods and stackTrace write through the shared s_sdkTrace, not through this
     * instance's own roles.
     */
    public void sdkTrace(String msg) {

        MTrace.s_sdkTrace.trace(MTrace.SDK_TRACE, msg);
    }

    public void stackTrace(Throwable exception) {
        MTrace.s_sdkTrace.trace(MTrace.STACK_TRACE, exception);
    }

    public void sdkMsgTrace(String msg) {

        MTrace.s_sdkTrace.trace(MTrace.SDK_MSG_TRACE, msg);
    }

    public void sdkTrace(MTree esData) {
        MTrace.s_sdkTrace.trace(MTrace.SDK_TRACE, esData);
    }

    /**
     * The tree is written with the message prefix. The error count rises only for the ERROR
     * constant itself.
     */
    public void trace(String role, MTree esData) {

        if (role == null)
            return;
        if (role == MTrace.ERROR)
            incrementError();

        MRole cnRole = (MRole) roles.get(role);
        if (cnRole != null)
            cnRole.writeAll(getMsgPrefix(), esData);
    }

    public void error(MTree esData) {

        trace(MTrace.ERROR, esData);
    }

    public void warn(MTree esData) {

        trace(MTrace.WARN, esData);
    }

    public void info(MTree esData) {

        trace(MTrace.INFO, esData);
    }

    public void debug(MTree esData) {

        trace(MTrace.DEBUG, esData);
    }

    //
    // Accessor methods
    //
    public String getMsgPrefix() {
        return (msgPrefix);
    }

    public void setMsgPrefix(String prefix) {
        msgPrefix = prefix;
    }

    private String getTimeStampFormat() {
        return timeStampFormat;
    }

    public void setTimeStampFormat(String format) {
        timeStampFormat = format;
    }

    /**
     * This is a one-way switch, since nothing in this class turns thread names off. The flag is
     * volatile because formatLine reads it without locking.
     */
    public synchronized void printThreadName() {
        this.m_shouldPrintThreadName = true;
    }

    void setNoTimeStamp(boolean val) {
        noTimeStamp = val;
    }

    //
    // Members
    //

    Hashtable roles = new Hashtable(7);
    String msgPrefix;
    String additionalMsgPrefix;
    String timeStampFormat;
    boolean noTimeStamp = false;

    volatile boolean m_shouldPrintThreadName = false;

    static MTrace defMTrace = null;

    private String instanceId; // This field is used as part of the name of

    // the sdkTrace, to let sinks of different trace
    // to have different names.

    public static final String ERROR = "errorRole";
    public static final String WARN = "warnRole";
    public static final String INFO = "infoRole";
    public static final String DEBUG = "debugRole";
    private static final String ERROR_LEVEL_NAME = "ERROR";
    private static final String ERROR_DISPLAY_NAME = "Error";
    private static final String WARN_LEVEL_NAME = "WARN";
    private static final String WARN_DISPLAY_NAME = "Warn";
    private static final String INFO_LEVEL_NAME = "INFO";
    private static final String INFO_DISPLAY_NAME = "Info";
    private static final String DEBUG_LEVEL_NAME = "DEBUG";
    private static final String DEBUG_DISPLAY_NAME = "Debug";
    public static final String SDK_TRACE = "sdkTraceRole";
    public static final String STACK_TRACE = "sdkStackTraceRole";
    public static final String SDK_MSG_TRACE = "sdkPrintMsgRole";
    private int lastErrorCount = 0;
    private int errorCount = 0;

    /**
     * Synchronized so that concurrent errors are not lost from the count.
     */
    public synchronized void incrementError() {
        errorCount++;
    }

    public int getTotalErros() {
        return errorCount;
    }

    /**
     * Returns the errors since the previous call and moves the baseline. With 7 in total and 4 at
     * the last call, it returns 3, then 0 until more errors arrive.
     */
    public int getNewErrosSinceLastCall() {
        int rc = errorCount - lastErrorCount;
        lastErrorCount = errorCount;
        return rc;
    }
}
