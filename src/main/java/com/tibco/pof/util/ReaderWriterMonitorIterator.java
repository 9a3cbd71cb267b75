package com.tibco.pof.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the monitor's lock from construction until the elements run out or release is called, and
 * skips null elements.
 */
public class ReaderWriterMonitorIterator
	implements StreamingIterator
{
	private ReaderWriterMonitorIterator() {}
	public ReaderWriterMonitorIterator(
		ReaderWriterMonitor monitor
	,	Map map
	,	boolean willModify
	,	KeyResolver keyResolver) {
		if ( null == monitor )
			throw new IllegalArgumentException("monitor must be specified");
		if ( null == map )
			throw new IllegalArgumentException("map must be specified");

		mMonitor = monitor;
		mKeyResolver = keyResolver;
		mWillModify = willModify;
		// The lock is taken in the constructor, so an iterator left unfinished keeps it until
		// release or finalization.
		if ( mWillModify )
			mMonitor.startWriting();
		else
			mReading = mMonitor.startReading();

		mIterator = map.keySet().iterator();
		// Primes the first element; on an empty source this releases the lock at once.
		hasNext();
	}
	
	/**
	 * Walks the map's values, where the first constructor walks its keys through the resolver.
	 */
	public ReaderWriterMonitorIterator(
			ReaderWriterMonitor monitor
		,	Map map
		,	boolean willModify) {
			if ( null == monitor )
				throw new IllegalArgumentException("monitor must be specified");
			if ( null == map )
				throw new IllegalArgumentException("map must be specified");

			mMonitor = monitor;
			mWillModify = willModify;
			if ( mWillModify )
				mMonitor.startWriting();
			else
				mReading = mMonitor.startReading();

			mIterator = map.values().iterator();
			hasNext();
		}
	
	public ReaderWriterMonitorIterator(
			ReaderWriterMonitor monitor
		,	List list
		,	Collection removedEntities)
	{
		if ( null == monitor )
			throw new IllegalArgumentException("monitor must be specified");
		if ( null == list )
			throw new IllegalArgumentException("list must be specified");
		
		mMonitor = monitor;
		mRemovedEntities = removedEntities;
		// This form always takes the write lock, since removals are recorded into removedEntities.
		mWillModify = true;
		if ( mWillModify )
			mMonitor.startWriting();
		else
			mReading = mMonitor.startReading();

		mIterator = list.iterator();
		hasNext();
	}
	
	public ReaderWriterMonitorIterator(
		ReaderWriterMonitor monitor
	,	Collection collection
	,	boolean willModify)
	{
		if ( null == monitor )
			throw new IllegalArgumentException("monitor must be specified");
		if ( null == collection )
			throw new IllegalArgumentException("collection must be specified");
		
		mMonitor = monitor;
		mWillModify = willModify;
		if ( mWillModify )
			mMonitor.startWriting();
		else
			mReading = mMonitor.startReading();

		mIterator = collection.iterator();
		hasNext();
	}
	public ReaderWriterMonitorIterator(
			ReaderWriterMonitor monitor
		,	List list
		,	boolean willModify)
	{
		if ( null == monitor )
			throw new IllegalArgumentException("monitor must be specified");
		if ( null == list )
			throw new IllegalArgumentException("list must be specified");
		
		mMonitor = monitor;
		mWillModify = willModify;
		if ( mWillModify )
			mMonitor.startWriting();
		else
			mReading = mMonitor.startReading();

		mIterator = list.iterator();
		hasNext();
	}
	
	public ReaderWriterMonitorIterator(
		ReaderWriterMonitor monitor
	,	Collection collection
	,	boolean willModify
	,	boolean  sglthread)
	{
		if ( null == monitor )
			throw new IllegalArgumentException("monitor must be specified");
		if ( null == collection )
			throw new IllegalArgumentException("collection must be specified");
		
		mMonitor = monitor;
		mSingleThreaded = sglthread;
		mWillModify = willModify;
		// In single-threaded mode a modifying iterator takes only a read lock, and release must
		// mirror that choice.
		if ( mWillModify && !mSingleThreaded)
			mMonitor.startWriting();
		else
			mReading = mMonitor.startReading();

		mIterator = collection.iterator();
		hasNext();
	}
	
	/**
	 * Returns the pending element or looks ahead for the next non-null one. A null from the
	 * resolver counts as absent and is skipped, so null can also mean the end.
	 */
	private Object consumeNext()
	{
		if ( !hasPending )
		{
			while( mIterator.hasNext() )
			{
				mNext = mIterator.next();
				if ( null != mKeyResolver )
					mNext = mKeyResolver.getValue(mNext);
				
				if ( mNext != null )
				{
					hasPending = true;
					return mNext;
				}
			}
			return null;
		}
		return mNext;
	}
	public boolean hasNext() {
		if ( consumeNext() != null )
			return true;

		release();
		return false;
	}
	public Object next() {
		// Clears the pending flag so the next call advances. The lock is dropped as soon as the
		// last element is handed out.
		mLast	   = consumeNext();
		hasPending = false;
		if ( !mIterator.hasNext() )
			release();
		return mLast;
	}
	/**
	 * Removal goes to the underlying iterator after look-ahead; any lock released by next is not
	 * held here.
	 */
	public void remove() {
		if ( !mWillModify )
			throw new IllegalArgumentException("Cannot modify a SynchronizedIterator unless specified in the constructor");
		
		if( mRemovedEntities != null && mLast != null )
			mRemovedEntities.add( mLast );
		
		mIterator.remove();
	}
	public void release() {
		if ( null != mMonitor )
		{
			// Mirrors the constructor: writers that are not single-threaded stop writing, and
			// readers stop only if startReading succeeded.
			if ( mWillModify && !mSingleThreaded)
				mMonitor.stopWriting();
			else if ( mReading )
				mMonitor.stopReading();
			
			mMonitor  = null;
		}
	}
	protected boolean hasBeenReleased() { return null == mMonitor; }
	public void finalize() { release(); }

	private boolean		  hasPending = false;
	private Collection    mRemovedEntities = null;
	private Iterator	  mIterator;
	private Object 		  mLast		 = null,
					      mNext      = null;
	private ReaderWriterMonitor mMonitor;
	private KeyResolver mKeyResolver = null;
	private boolean		  mWillModify;
	private boolean 	  mSingleThreaded = false;
	private boolean 	  mReading		=  false;
}
