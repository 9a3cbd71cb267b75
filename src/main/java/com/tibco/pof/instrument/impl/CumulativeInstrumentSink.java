package com.tibco.pof.instrument.impl;

import com.tibco.pof.instrument.Instrument;
import com.tibco.pof.instrument.InstrumentHandler;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.runtime.schedule.EventHandler;
import com.tibco.runtime.schedule.Scheduler;
import com.tibco.runtime.schedule.helpers.SchedulerImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base class for all Sinks. </p> Formalizes the Sink interface and provides
 * basic services for collecting and aggregating Updates.
 */
public abstract class CumulativeInstrumentSink
    implements InstrumentSink, EventHandler
{
    private String name;


    /**
     * A plain ArrayList. enable(String) adds duplicates, and disable(String) removes just one of
     * them.
     */
    private List enabledInstruments = new ArrayList();

    private boolean enableAll = false;

    private Scheduler scheduler = null;

    private List completedUpdates = new ArrayList();
    private List inProgressUpdates = new ArrayList();
    InstrumentCollectionConfig mInstrumentCollection;
    int mFlushInterval;
    boolean mAlive = true;


    /**
     * Creates a scheduler for this sink and registers the sink with it,
     * so that it is flushed every flushInterval milliseconds.
     */
    public CumulativeInstrumentSink( String name,
                                     int flushInterval,
                                     InstrumentCollectionConfig ic )
    {
        this.name = name;
        // A non-positive interval would make the scheduler fire continuously, so it is rejected
        // before the scheduler is created.
        if ( flushInterval <= 0 ) {
            throw new IllegalArgumentException(
                "Invalid flush interval. Must specify milliseconds greater than 0." );
        }
        mFlushInterval = flushInterval;
        mInstrumentCollection = ic;

        scheduler = new SchedulerImpl( "CumulativeInstrumentSink(" +
        				this.name + ")" );
        // Registration starts the periodic flushing. The fields above must be set first, because
        // getNextTime and onFire read them.
        scheduler.register(this);
    }


    public long getNextTime( long now )
    {
    	// Every public entry point throws after destroy(), so a destroyed sink fails at once
    	// instead of quietly dropping data.
    	if ( !mAlive )
            throw new IllegalArgumentException( "Already destroyed InstrumentSink: "+this );

        // flush interval in milliseconds
        return now + mFlushInterval;
    }


    /**
     * Handles Updates as they come from the Instruments. Updates of enabled
     * instruments are queued until the next flush. Users should not call
     * this directly as an update from an {@link Instrument} listener.
     */
    public void onInstrumentUpdate( Update update )
    {
    	if ( !mAlive )
            throw new IllegalArgumentException( "Already destroyed InstrumentSink: "+this );

        String key = update.getInstrument().getName();
        // An update is queued if the collection enables its instrument, or this sink enables all
        // instruments, or this sink enables that one by name.
        if ( getInstrumentCollection().isInstrumentEnabled(key) ||
                                                enableAll || enabledInstruments.contains( key ) )
        {
            synchronized ( this ) {
	            if ( update.isInProgress() ) {
	            	inProgressUpdates.add( update );
	            }
	            else {
	            	// When an update completes, it is moved from the in-progress list; this
	            	// depends on the same Update object being sent on both calls.
	            	inProgressUpdates.remove( update );
	            	completedUpdates.add( update );
	            }
            }
        }
    }


    public boolean isInstrumentEnabled( String instrumentName )
    {
    	if ( !mAlive )
            throw new IllegalArgumentException( "Already destroyed InstrumentSink: "+this );

        // Reports only the per-name list and ignores enableAll and the collection's own setting.
        return enabledInstruments.contains( instrumentName );
    }


    public void enable()
    {
    	if ( !mAlive )
            throw new IllegalArgumentException( "Already destroyed InstrumentSink: "+this );

        enableAll = true;
    }


    public void disable()
    {
    	if ( !mAlive )
            throw new IllegalArgumentException( "Already destroyed InstrumentSink: "+this );

        enableAll = false;
    }


    public void enable( String instrumentName )
    {
    	if ( !mAlive )
            throw new IllegalArgumentException( "Already destroyed InstrumentSink: "+this );

        enabledInstruments.add( instrumentName );
    }


    public void disable( String instrumentName )
    {
    	if ( !mAlive )
            throw new IllegalArgumentException( "Already destroyed InstrumentSink: "+this );

        enabledInstruments.remove( instrumentName );
    }


    public InstrumentCollectionConfig getInstrumentCollection()
    {
    	if ( !mAlive )
            throw new IllegalArgumentException( "Already destroyed InstrumentSink: "+this );

        return mInstrumentCollection;
    }


    /**
     * Subclasses have the ability to set up all of their variables onto their
     * own Snapshots before they beging the onFire run.
     */
    protected boolean startFire()
    {
    	return true;
    }


    /**
     * Subclasses have the ability to clean up all of their variables after
     * processing the updates for the last Snapshot
     */
    protected void stopFire()
    {}


    /**
     * Subclasses handle Instrument Snapshots. Users should not call this
     * directly as an update from a Scheduler.
     */
    protected abstract void handleInstrumentSnapshot( InstrumentSnapshot snapshot );


    /**
     * Subclasses handle Category Snapshots. Users should not call this directly
     * as an update from a Scheduler.
     */
    protected abstract void handleCategorySnapshot( InstrumentSnapshot instrument,
            CategorySnapshot category );


    protected abstract void handleInProgressUpdate( Update update );


    protected void onFireHandleRealtimeInstruments()
    {
        // run through all the real-time instruments
        Iterator i = getInstrumentCollection().getInstruments();
        while ( i.hasNext() ) {
            Instrument instrument = (Instrument) i.next();
            List handlers = instrument.getHandlers();
            for ( int j = 0; j < handlers.size(); j++ )
                ((InstrumentHandler) handlers.get( j )).onFlush( instrument );
        }
	}


    public void onFire(Scheduler scheduler)
	{
    	if ( !mAlive )
            throw new IllegalArgumentException( "Already destroyed InstrumentSink: "+this );

        flush();
	}


    public synchronized void flush()
    {
    	if ( !mAlive )
            throw new IllegalArgumentException( "Already destroyed InstrumentSink: "+this );

        // give real-time instruments a chance to perform an aggregate
        // or perform some inspection implemented in the InstrumentHandler
		onFireHandleRealtimeInstruments();

		if ( completedUpdates.size() == 0 && inProgressUpdates.size() == 0 )
            return;

        // The sink times its own snapshot processing through a time instrument of the same
        // collection, categorised by the sink name.
        TimeInstrumentImpl timeInstrument = (TimeInstrumentImpl)getInstrumentCollection().getTimeInstrument( "INTERVAL_SNAPSHOT_PROCESSING" );
		TimeTracker t = null;
		try {
			t = timeInstrument.start( getName() );

			// consolidate and capture snapshots
			Map snapshots = new TreeMap(); // sort them by name
			for ( int i = 0, sz = completedUpdates.size(); i < sz; ++i ) {
	            Update update = (Update) completedUpdates.get(i);
	            String key = update.getInstrument().getName();
	            InstrumentSnapshot snapshot = (InstrumentSnapshot)snapshots.get( key );
	            if ( snapshot == null ) {
	            	snapshot = new InstrumentData( key );
	            	snapshots.put( key, snapshot );
	            }
	            snapshot.addSample( update );
	        }

			// If startFire returns false, nothing is handled, but completedUpdates is still
			// cleared below, so those updates are dropped.
			if ( startFire() ) {
				for ( Iterator snapIter = snapshots.values().iterator(); snapIter.hasNext(); ) {
					InstrumentSnapshot snapshot = (InstrumentSnapshot)snapIter.next();
					// handle instrument (total) snapshots
					handleInstrumentSnapshot( snapshot );

		        	for ( Iterator catIter = snapshot.getVariants().values().iterator(); catIter.hasNext(); ) {
		        		CategorySnapshot categorySnapshot = (CategorySnapshot)catIter.next();
		        		// handle category snapshots
		        		handleCategorySnapshot( snapshot, categorySnapshot );
		        	}
		        }
				// In-progress updates are never cleared here; they stay until a completing update
				// removes them.
				for ( Iterator i = inProgressUpdates.iterator(); i.hasNext(); ) {
		        	Update update = (Update)i.next();
					handleInProgressUpdate( update );
		        }

		        // done with the snapshots
				stopFire();
			}
			completedUpdates.clear();
		} finally {
			// Stopping in finally records the interval even if a handler throws. In that case
			// completedUpdates is not cleared, and the updates are retried on the next flush.
			if ( t != null ) t.stop();
		}
	}


	public String getName() {
		return name;
	}


    /**
     * Destroy the current InstrumentSink freeing up all allocated resources.
     * Calling the instance afterwards may cause an error.
     */
    public synchronized void destroy()
    {
    	// Safe to call more than once; only the first call stops the scheduler.
    	if ( mAlive ) {
	    	if ( scheduler != null ) {
	        	scheduler.terminate();
	            scheduler = null;
	        }
	        mAlive = false;
        }
    }
}
