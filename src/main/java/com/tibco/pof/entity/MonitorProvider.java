package com.tibco.pof.entity;

import com.tibco.pof.util.ReaderWriterMonitor;

/**
 * Objects of type ReaderWriterMonitorProviders
 * can return ReaderWriterMonitors
 *
 */
public interface MonitorProvider {
	/**
	 * Monitor that callers use to coordinate readers and writers.
	 */
	ReaderWriterMonitor getMonitor( );
}
