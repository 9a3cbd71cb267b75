/*
 * Wraps a list so that get, contains and size each take the monitor's read side briefly, and set,
 * add and remove each take its write side. Iteration is handed to ReaderWriterMonitorIterator with
 * the same monitor, list and flag. When the flag is false, every mutator throws before touching
 * the monitor. release gives back one write or read hold, chosen by the flag, then drops the
 * monitor, and finalize calls it.
 */
package com.tibco.pof.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReaderWriterMonitorList extends AbstractList implements java.util.List
{
	private ReaderWriterMonitorList() {}	
	public ReaderWriterMonitorList(
			ReaderWriterMonitor monitor
		,	List list
		,	boolean willModify)
	{
		// Null arguments are replaced by an empty ArrayList and a fresh
		// MultipleReaderWriterMonitorWPTA.
		if (null == list)
			list = new ArrayList();
		if (null == monitor)
			monitor = new MultipleReaderWriterMonitorWPTA();
		
		mMonitor = monitor;
		mWillModify = willModify;
		mList = list;
	}
	public Iterator iterator() {
		return new ReaderWriterMonitorIterator( mMonitor, mList, mWillModify);
	}

	public Object get(int index)
	{ 
		// The hold is given back only when startReading reported taking it; an index out of range
		// still reaches the finally block.
		boolean acquired = mMonitor.startReading();
		try {
			return mList.get(index);
		} finally {
			if ( acquired )
				mMonitor.stopReading();
		}
	}

	/**
	 * Looked up under a brief lock: the inherited walk stops at a match and would leave its
	 * iterator's lock held.
	 */
	public boolean contains(Object o) {
		boolean acquired = mMonitor.startReading();
		try {
			return mList.contains(o);
		} finally {
			if ( acquired )
				mMonitor.stopReading();
		}
	}

	public int size() {
		boolean acquired = mMonitor.startReading();
		try {
			return null == mList ? 0 : mList.size();
		} finally {
			if ( acquired )
				mMonitor.stopReading();
		}
	}
	
	public void registerCollectionUpdateHandler( CollectionUpdateHandler updateHandler ) {
		mHandler = updateHandler;
	}
	
	public Object set(int i, Object o)
	{
		if ( !mWillModify )
			throw new UnsupportedOperationException( "List is not modifible" );
		
		// The update handler is told about the new element before the write hold is taken and
		// before the replacement.
		if( mHandler != null )
			mHandler.onUpdate( o );
		
		mMonitor.startWriting();
		try {
			return mList.set(i,o);
		} finally {
			mMonitor.stopWriting();
		}
	}
	
	public void add(int i, Object o)
	{
		if ( !mWillModify )
			throw new UnsupportedOperationException( "List is not modifible" );
		
		// As in set, the handler runs first, so it is notified even if the insert then throws for
		// a bad index.
		if( mHandler != null )
			mHandler.onUpdate( o );
		
		mMonitor.startWriting();
		try {
			mList.add(i,o);
		} finally {
			mMonitor.stopWriting();
		}
	}
	
	/**
	 * Removal by position and removal by value both take the write side, after the flag check.
	 */
	public Object remove(int i)
	{
		if ( !mWillModify )
			throw new UnsupportedOperationException( "List is not modifible" );
		
		mMonitor.startWriting();
		try {
			return mList.remove(i);
		} finally {
			mMonitor.stopWriting();
		}
	}
	
	public boolean remove(Object o)
	{
		if ( !mWillModify )
			throw new UnsupportedOperationException( "List is not modifible" );
		
		mMonitor.startWriting();
		try {
			return mList.remove(o);
		} finally {
			mMonitor.stopWriting();
		}
	}
	
	/**
	 * After this mMonitor is null, so a second release, including the one from finalize, does
	 * nothing.
	 */
	public void release() {
		if ( null != mMonitor )
		{
			if ( mWillModify )
				mMonitor.stopWriting();
			else
				mMonitor.stopReading();
			mMonitor = null;
		}
	}
	
	public void finalize() {
		release();
	}

	private List mList;
	private transient ReaderWriterMonitor mMonitor;
	private boolean mWillModify;
	private transient CollectionUpdateHandler mHandler;
}
