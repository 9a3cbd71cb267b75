/*
 * Base for one update record passed from an instrument to its sinks. The constructor fixes the
 * instrument, category and start time, and captures the user name and tracking info from the
 * context current at that moment. notifySinks then hands this same object to each sink of the
 * instrument's collection, which must implement InstrumentCollectionConfig.
 */
package com.tibco.pof.instrument.impl;

import com.tibco.pof.instrument.Instrument;
import com.tibco.sdk.MTrackingInfo;

public abstract class AbstractUpdate
	implements Update
{
	private Instrument instrument;
	private long startTime;
	private String category;
	private String userName;
	private MTrackingInfo trackingInfo;

	public
	AbstractUpdate( Instrument instrument
				  , String category, long startTime )
	{
		this.instrument = instrument;
		this.startTime = startTime;
		this.category = category;

        // The context is read once here, so a context set after construction does not change this
        // update. With no context, both fields stay null and sinks leave the user out.
        InstrumentContext context = InstrumentContextFactoryImpl.get();
        if ( context == null ) {
            this.userName = null;
            this.trackingInfo = null;
        }
        else {
            this.userName = context.getUserName();
            this.trackingInfo = context.getTrackingInfo();
        }
	}

	public long getStartTime()
	{
		return startTime;
	}


	public String getCategory()
	{
		return category;
	}

	public Instrument getInstrument()
	{
		return instrument;
	}


	public String getUserName()
	{
		// null when no InstrumentContext was set
        return userName;
	}

	public MTrackingInfo
	getTrackingInfo()
	{
		// null when no InstrumentContext was set
        return trackingInfo;
	}

	/**
	 * Sinks treat false as completed and queue the update for the next flush rather than the
	 * in-progress list.
	 */
	public boolean isInProgress()
    {
        return false;
    }


	public void
	notifySinks()
	{
		// This fails before any sink is called when the collection only implements
		// InstrumentCollection, because the sink list is exposed solely by
		// InstrumentCollectionConfig.
		if ( !(getInstrument().getInstrumentCollection() instanceof InstrumentCollectionConfig) )
			throw new IllegalArgumentException( "Invalid InstrumentCollection implementation "+
			                                    "(must implement InstrumentCollectionConfig): "+
			                                    getInstrument().getInstrumentCollection().getClass().getName() );
		InstrumentCollectionConfig collection = (InstrumentCollectionConfig)(getInstrument().getInstrumentCollection());

		// Sinks are called in list order on the caller's thread, so a slow sink delays the
		// instrument call that produced the update.
		int len = collection.getSinks().size();
		for ( int i = 0; i < len; i++ )
        {
            ((InstrumentSink) collection.getSinks().get(i)).onInstrumentUpdate(this);
        }
	}
}
