/*
 * Reader-writer lock built on this object's monitor: any number of threads may read together, and
 * one thread writes alone. readerCount and readerThreads track readers, with readerThreads keyed
 * by thread name. writerCount is 0 or 1, mWriteOwner is the writing thread, and nwTotal counts
 * writers holding or waiting for the lock. startReading blocks while nwTotal is nonzero, unless
 * the caller owns the write lock, so new readers are held back once a writer queues. A writer
 * waits until readerThreads is empty and writerCount is 0; stopReading wakes waiters when the last
 * reader name leaves, and stopWriting always wakes them.
 */
package com.tibco.pof.util;

import com.tibco.pof.log.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MultipleReaderWriterMonitorWP
		implements ReaderWriterMonitor
{
	private final static String LOG_CATEGORY = "MultipleReaderWriterMonitor";

	/**
	 * Count of startReading calls not yet undone by removeReader; removeReader never takes it
	 * below zero.
	 */
	private transient int readerCount = 0;

	/**
	 * Names of threads holding a read lock, one entry per name; startWriting tests the size of
	 * this set, not readerCount.
	 */
	private Set readerThreads = null;

	/**
	 * Start time of the latest logged write wait; set only while debug logging is on, and read by
	 * the long-wait check in removeReader.
	 */
	private long waitStart = 0;

	private transient int writerCount = 0;

	/**
	 * Raised when a thread enters startWriting; lowered by stopWriting or by a timed attempt that
	 * gives up.
	 */
	private transient int nwTotal = 0;

	protected transient Thread mWriteOwner = null;

	public MultipleReaderWriterMonitorWP()
	{
		readerThreads = new HashSet();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("nr ");
		sb.append(readerCount);
		sb.append(" nw ");
		sb.append(writerCount);
		sb.append(" nwTotal ");
		sb.append(nwTotal);
		sb.append(" hashCode ");
		sb.append(this.hashCode());
		sb.append(" writeOwner ");
		sb.append(mWriteOwner);
		sb.append(" readers [");
		for (Iterator readers = readerThreads.iterator(); readers.hasNext();)
		{
			sb.append(readers.next());
			sb.append(',');
		}
		sb.append(']');
		return sb.toString();
	}

	public synchronized boolean startReading()
	{
		// The write owner reads without waiting, so it is not blocked by its own entry in nwTotal.
		while (mWriteOwner != Thread.currentThread() && nwTotal != 0)
		{
			try
			{
				// An interrupt is only logged and the loop waits again, so the caller still
				// returns only once the condition holds.
				wait();
			}
			catch (InterruptedException e)
			{
				Logger
						.getLogger()
						.debug(
								"errorRole",
								LOG_CATEGORY,
								Logger.getExceptionStackTrace(e),
								null);
			}
		}

		readerCount++;
		// A name already present means the same thread took a second read lock; this is logged
		// with a stack trace, but the count is still raised.
		if (!readerThreads.add(Thread.currentThread().getName()))
		{
			Logger
					.getLogger()
					.debug(
							"warnRole",
							LOG_CATEGORY,
							"Monitor added twice for thread.",
							null);
			Logger.getLogger().debug(
					"warnRole",
					LOG_CATEGORY,
					Logger.getExceptionStackTrace(new Exception(toString())),
					null);
		}
		return true;
	}

	public synchronized boolean startWriting(long maxWait)
	{
		boolean writeLocked;
		// A thread that already owns the write lock gets false and does not re-enter; writerCount
		// does not nest.
		if (mWriteOwner == Thread.currentThread())
			return false;
		writeLocked = false;
		long tstart = System.currentTimeMillis();
		// Counted before waiting, so readers arriving meanwhile block in startReading while this
		// writer is queued.
		nwTotal++;
		do
		{
			// Granted only when no reader names and no writer remain.
			if (readerThreads.size() + writerCount == 0)
			{
				writeLocked = true;
				mWriteOwner = Thread.currentThread();
				writerCount = 1;
				if (Logger.getLogger().isRoleActive("debugRole"))
				{
					Logger
							.getLogger()
							.debug(
									"debugRole",
									LOG_CATEGORY,
									(new StringBuilder(
											String.valueOf(Thread
													.currentThread()
													.toString())))
											.append(" acquired write lock ")
											.append(toString())
											.toString(),
									null);
				}
				break;
			}
			try
			{
				if (Logger.getLogger().isRoleActive("debugRole"))
				{
					Logger
							.getLogger()
							.debug(
									"debugRole",
									LOG_CATEGORY,
									(new StringBuilder(
											String.valueOf(Thread
													.currentThread()
													.toString())))
											.append(" Waiting ")
											.append(maxWait)
											.append("ms for write lock ")
											.append(toString())
											.toString(),
									null);
					waitStart = System.currentTimeMillis();
				}
				// Each pass waits at most maxWait; a wake-up rechecks the condition, e.g. with
				// maxWait 500, a wake-up at 200 ms loops again, and the loop ends once more than
				// 500 ms have passed since tstart.
				wait(maxWait);
			}
			catch (InterruptedException e)
			{
				Logger
						.getLogger()
						.debug(
								"errorRole",
								LOG_CATEGORY,
								Logger.getExceptionStackTrace(e),
								null);
			}
		}
		// Loops while time remains; a zero maxWait means wait() blocks
		// with no timeout.
		while ((System.currentTimeMillis() - tstart) <= maxWait);
		if (!writeLocked)
		{
			// A timed-out attempt withdraws its count, so startReading no longer holds readers
			// back for it.
			nwTotal--;
			if (Logger.getLogger().isRoleActive("debugRole"))
			{
				Logger
						.getLogger()
						.debug(
								"debugRole",
								LOG_CATEGORY,
								(new StringBuilder(
										String.valueOf(Thread.currentThread()
												.toString())))
										.append(" write lock attempt timed out ")
										.append(toString())
										.toString(),
								null);
			}
		}
		return writeLocked;
	}

	public synchronized void startWriting()
	{
		// Counts itself in nwTotal, then waits with no time limit until no reader names or writer
		// remain.
		for (nwTotal++; readerThreads.size() + writerCount != 0;)
			try
			{
				if (Logger.getLogger().isRoleActive("debugRole"))
				{
					Logger
							.getLogger()
							.debug(
									"debugRole",
									LOG_CATEGORY,
									(new StringBuilder(
											String.valueOf(Thread
													.currentThread()
													.toString())))
											.append(" Waiting for write lock ")
											.append(toString())
											.toString(),
									null);
					waitStart = System.currentTimeMillis();
				}
				wait();
			}
			catch (InterruptedException e)
			{
				Logger
						.getLogger()
						.debug(
								"errorRole",
								LOG_CATEGORY,
								Logger.getExceptionStackTrace(e),
								null);
			}

		mWriteOwner = Thread.currentThread();
		writerCount = 1;
	}

	/**
	 * Has no synchronization of its own, so it must run while holding this monitor, as it does
	 * when called from stopReading.
	 */
	protected void removeReader()
	{
		// A zero count, when the caller is not the writer, means stopReading ran more often than
		// startReading; this is logged, and the count stays at zero.
		if (readerCount > 0)
		{
			readerCount--;
		}
		else
		if (!hasWriteMonitor())
		{
			Logger
					.getLogger()
					.debug(
							"errorRole",
							LOG_CATEGORY,
							"DUPLICATE stopReading() has been used. Please contact Exemplar Suppport.",
							null);
		}

		if (!readerThreads.remove(Thread.currentThread().getName()))
		{
			Logger
					.getLogger()
					.debug(
							"warnRole",
							LOG_CATEGORY,
							"Monitor removed that was never started.",
							null);
			Logger.getLogger().debug(
					"warnRole",
					LOG_CATEGORY,
					Logger.getExceptionStackTrace(new Exception(toString())),
					null);
		}

		// While a writer is present, logs the release, and adds a long-wait stack trace if the
		// last logged write wait began more than 10000 ms ago.
		if (writerCount > 0 && Logger.getLogger().isRoleActive("debugRole"))
		{
			Logger.getLogger().debug(
					"debugRole",
					LOG_CATEGORY,
					(new StringBuilder("stopReading called on "))
							.append(this)
							.toString(),
					null);
			if ((System.currentTimeMillis() - waitStart) > 10000)
				Logger
						.getLogger()
						.debug(
								"debugRole",
								LOG_CATEGORY,
								Logger
										.getExceptionStackTrace(new Exception(
												"long wait")),
								null);
		}
	}

	public synchronized void stopReading()
	{
		removeReader();

		boolean noReader = (readerCount == 0);
		boolean noUpgradedReader = (readerThreads.size() == 0);
		// Wakes waiters only once no reader names remain, since writers wait for that set to be
		// empty.
		if (noUpgradedReader)
		{
			notifyAll();
		}
	}

	public synchronized void stopWriting()
	{
		// A release by a thread other than the owner, or with no owner at all, is logged but still
		// goes ahead and clears the lock.
		if (mWriteOwner != Thread.currentThread())
		{
			if (mWriteOwner != null)
			{
				Logger
						.getLogger()
						.debug(
								"errorRole",
								LOG_CATEGORY,
								(new StringBuilder(
										"Non-Owner releasing write lock, owner="))
										.append(mWriteOwner.getName())
										.toString(),
								null);
			}
			else
			{
				Logger
						.getLogger()
						.debug(
								"errorRole",
								LOG_CATEGORY,
								"DUPLICATE stopWriting() has been used. Please contact Exemplar Suppport.",
								null);
			}
		}
		mWriteOwner = null;
		writerCount = 0;
		nwTotal--;

		if (Logger.getLogger().isRoleActive("debugRole"))
		{
			Logger
					.getLogger()
					.debug(
							"debugRole",
							LOG_CATEGORY,
							(new StringBuilder(String.valueOf(Thread
									.currentThread().toString())))
									.append(" released write lock ")
									.append(toString())
									.toString(),
							null);
		}
		// Wakes both blocked readers and writers; each rechecks its own condition.
		notifyAll();
	}

	/**
	 * True only for the thread that currently holds the write lock.
	 */
	public boolean hasWriteMonitor()
	{
		return (mWriteOwner == Thread.currentThread());
	}
}
