/*
 * Registers the LogOperations trace type with the shared Trace facility when the class loads. The
 * register, setEnabled and configure calls pass straight through to Trace.
 */
package com.tibco.repo;

import com.tibco.infra.tools.trace.Trace;

import java.util.Properties;

public class RepoTrace
{
    static public RepoTraceType operationLog = new RepoTraceType("LogOperations");

    static {
	register(operationLog);
    }

    static public void register(RepoTraceType type)
    {
	Trace.register(type);
    }

    static public void setEnabled(String type, boolean enable)
    {
	Trace.setEnabled(type, enable);
    }

    static public void configure(Properties properties)
    {
	Trace.configure(properties);
    }
}
