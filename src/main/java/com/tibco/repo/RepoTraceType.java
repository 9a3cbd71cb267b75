/*
 * A thin TraceType subclass that can be named either by a string or by a class.
 */
package com.tibco.repo;

import com.tibco.infra.tools.trace.TraceType;

public class RepoTraceType extends TraceType
{
    public RepoTraceType(String name)
    {
	super(name);
    }

    public RepoTraceType(Class c)
    {
	super(c);
    }
}
