/*
 * Extends the reader-writer monitor with per-thread bookkeeping, so that a thread holds at most
 * one read lock per monitor and can turn that read lock into a write lock. readLockedMonitors
 * records, for each thread, the monitors it has locked; upgradedMonitors holds those whose read
 * lock the thread gave up in order to write. Taking the write lock while read-locked first drops
 * the thread's reader entry. stopWriting takes the read lock back for an upgraded monitor, and so
 * does a timed write that fails.
 */
package com.tibco.pof.util;

import com.tibco.pof.log.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MultipleReaderWriterMonitorWPTA
		extends MultipleReaderWriterMonitorWP
		implements ReaderWriterMonitor
{
	private final static String logCategory = "MultipleReaderWriterMonitor";

	/**
	 * Per-thread map used as a set of monitors; every value stored is null.
	 */
	private static ThreadLocal readLockedMonitors = new ThreadLocal()
	{
		protected synchronized Object initialValue()
		{
			return new HashMap();
		}
	}

	;

	/**
	 * Per-thread set of monitors whose read lock this thread dropped in order to write.
	 */
	private static ThreadLocal upgradedMonitors = new ThreadLocal()
	{
		protected synchronized Object initialValue()
		{
			return new HashSet();
		}
	}

	;

	public static void markHasBeenReadLocked(ReaderWriterMonitor m)
	{
		Map readLocked = (Map) readLockedMonitors.get();
		readLocked.put(m, null);
	}

	public static void unmarkHasBeenReadLocked(ReaderWriterMonitor m)
	{
		Map readLocked = (Map) readLockedMonitors.get();
		readLocked.remove(m);
	}

	public static boolean hasBeenReadLocked(ReaderWriterMonitor m)
	{
		Map readLocked = (Map) readLockedMonitors.get();
		return readLocked.containsKey(m);
	}

	private void markUpgradedForWrite()
	{
		if (Logger.getLogger().isRoleActive("debugRole"))
		{
			Logger
					.getLogger()
					.debug(
							"debugRole",
							"MultipleReaderWriterMonitor",
							(new StringBuilder(
									"Upgraded read lock for write ")).append(
									this).toString(),
							null);
		}

		Set upgraded = (Set) upgradedMonitors.get();
		upgraded.add(this);
	}

	private boolean isUpgradedForWrite()
	{
		Set upgraded = (Set) upgradedMonitors.get();
		return upgraded.contains(this);
	}

	private void clearUpgradedForWrite()
	{
		Set upgraded = (Set) upgradedMonitors.get();
		upgraded.remove(this);
	}

	public boolean startReading()
	{
		// A thread that already holds this monitor's read lock gets false, and nothing is counted.
		if (hasBeenReadLocked(this))
			return false;
		boolean retval = super.startReading();
		if (retval)
			markHasBeenReadLocked(this);
		return retval;
	}

	public void stopReading()
	{
		unmarkHasBeenReadLocked(this);
		super.stopReading();
	}

	public synchronized void startWriting()
	{
		if (hasBeenReadLocked(this))
		{
			// Drops this thread's reader entry before waiting, because super.startWriting waits
			// for the reader names to empty and would otherwise wait on this thread itself.
			removeReader();
			markUpgradedForWrite();
			super.startWriting();
			return;
		}
		else
		{
			// For a plain write, clears any earlier upgrade mark and afterwards marks the monitor
			// as locked; stopWriting then unmarks it.
			clearUpgradedForWrite();
			super.startWriting();
			markHasBeenReadLocked(this);
			return;
		}
	}

	public synchronized boolean startWriting(long maxWait)
	{
		if (hasBeenReadLocked(this))
		{
			// The current write owner keeps its state, and super.startWriting returns false for
			// it.
			if (!hasWriteMonitor())
			{
				removeReader();
				markUpgradedForWrite();
			}
		}
		else
		{
			clearUpgradedForWrite();
		}
		boolean retval = super.startWriting(maxWait);
		if (!retval)
		{
			boolean readLocked = hasBeenReadLocked(this);
			boolean upgradeStarted = isUpgradedForWrite();
			// On timeout, restores the read lock given up above for the upgrade.
			if (upgradeStarted && readLocked && !hasWriteMonitor())
			{
				if (Logger.getLogger().isRoleActive("debugRole"))
				{
					Logger
							.getLogger()
							.debug(
									"debugRole",
									"MultipleReaderWriterMonitor",
									(new StringBuilder(
											"Restarting read lock after timeout "))
											.append(this).toString(),
									null);
				}

				super.startReading();
			}
		}
		else
		{
			markHasBeenReadLocked(this);
		}
		return retval;
	}

	public synchronized void stopWriting()
	{
		// Releases first; an upgraded read lock is then taken again, while a plain write clears
		// its read-locked mark.
		super.stopWriting();
		boolean readLocked = hasBeenReadLocked(this);
		boolean upgradeStarted = isUpgradedForWrite();
		if (upgradeStarted && readLocked)
		{
			if (Logger.getLogger().isRoleActive("debugRole"))
			{
				Logger
						.getLogger()
						.debug(
								"debugRole",
								"MultipleReaderWriterMonitor",
								(new StringBuilder("Restarting read lock "))
										.append(this).toString(),
								null);
			}
			super.startReading();
		}
		if (!upgradeStarted && readLocked)
			unmarkHasBeenReadLocked(this);
	}
}
