/*
 * Declares paired start and stop calls for shared reads and for writes.
 */
package com.tibco.pof.util;

public interface ReaderWriterMonitor
{
	boolean startReading();
	void stopReading();

	void startWriting();
	boolean startWriting(long attempts);
	void stopWriting();
	
	boolean hasWriteMonitor();
}
