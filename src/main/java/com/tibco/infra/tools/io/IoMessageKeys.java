package com.tibco.infra.tools.io;

/**
 * This class defines message keys used by com.tibco.infra.tools.io
 */
public class IoMessageKeys {
    /**
     * Each value equals its constant name and must match a key in the IoMessages contents table.
     */
    public static final String MSG_TRACE_OUTPUT_DIR_NOT_FOUND = "MSG_TRACE_OUTPUT_DIR_NOT_FOUND";
    public static final String MSG_TRACE_OUTPUT_DIR_NOT_DIR = "MSG_TRACE_OUTPUT_DIR_NOT_DIR";
    public static final String MSG_TRACE_OUTPUT_DIR_NOT_WRITEABLE = "MSG_TRACE_OUTPUT_DIR_NOT_WRITEABLE";
}
