/*
 * Wraps a collection so that size and contains each take the monitor's read side briefly, and add
 * and remove each take its write side. Iteration is handed to ReaderWriterMonitorIterator with the
 * same monitor, items and flag. When the flag is false, add and remove throw before touching the
 * monitor. release gives back one write or read hold, chosen by that flag, then drops the monitor,
 * and finalize calls it.
 */
package com.tibco.pof.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ReaderWriterMonitorCollection extends AbstractCollection implements java.util.Collection
{
	private ReaderWriterMonitorCollection() {}	
	public ReaderWriterMonitorCollection(
		ReaderWriterMonitor monitor
	,	Collection items
	,	boolean modifiable)
	{
		// Null arguments are replaced by an empty ArrayList and a fresh
		// MultipleReaderWriterMonitorWPTA, so the public constructor leaves both fields set.
		if (null == items)
			items = new ArrayList();
		if (null == monitor)
			monitor = new MultipleReaderWriterMonitorWPTA();
		
		this.monitor = monitor;
		this.modifiable = modifiable;
		this.items = items;
	}
	public Iterator iterator() {
		return new ReaderWriterMonitorIterator( monitor, items, modifiable);
	}
	public int size() {
		// stopReading runs only when startReading returned true, so a read hold that was refused
		// is never given back.
		boolean acquired = monitor.startReading();
		try {
			return null == items ? 0 : items.size();
		} finally {
			if ( acquired )
				monitor.stopReading();
		}
	}
	/**
	 * Looked up under a brief lock like size: the inherited walk stops at a match and would leave
	 * its iterator's lock held.
	 */
	public boolean contains(Object o) {
		boolean acquired = monitor.startReading();
		try {
			return items.contains(o);
		} finally {
			if ( acquired )
				monitor.stopReading();
		}
	}
	public boolean remove(Object o) {
		if ( !modifiable )
			throw new UnsupportedOperationException( "Collection is not modifible" );
		
		monitor.startWriting();
		try {
			return items.remove(o);
		} finally {
			monitor.stopWriting();
		}
	}
	public boolean add(Object o) {
		if ( !modifiable )
			throw new UnsupportedOperationException( "Collection is not modifible" );
		
		// The handler sees the object before the write hold is taken and before the add, even if
		// the add then returns false.
		if( updateHandler != null )
			updateHandler.onUpdate( o );
		
		monitor.startWriting();
		try {
			return items.add(o);
		} finally {
			monitor.stopWriting();
		}
	}
	
	public void registerCollectionUpdateHandler( CollectionUpdateHandler updateHandler ) {
		this.updateHandler = updateHandler;
	}
	
	public void release() {
		if ( monitor != null ) {
			if ( modifiable )
				monitor.stopWriting();
			else
				monitor.stopReading();
			
			monitor = null;
		}
	}
	public void finalize() {
		release();
	}

	private Collection items;
	private transient ReaderWriterMonitor monitor;
	private boolean modifiable;
	private transient CollectionUpdateHandler updateHandler;
}
