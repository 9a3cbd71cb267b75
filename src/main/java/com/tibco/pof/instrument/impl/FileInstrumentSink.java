/*
 * Writes each flush to a log file through MTrace. The constructors map the infoRole role to an
 * MFileSink, and startFire writes a separator. The base flush then calls handleInstrumentSnapshot
 * and handleCategorySnapshot for each aggregated instrument and its categories, and
 * handleInProgressUpdate for each running update.
 */
package com.tibco.pof.instrument.impl;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.tools.MFileSink;
import com.tibco.sdk.tools.MTrace;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileInstrumentSink
	extends com.tibco.pof.instrument.impl.CumulativeInstrumentSink
{
	MTrace mTrace = new MTrace();
	/**
	 * Stays null unless the prefix constructor gets a non-null prefix. It then holds the prefix
	 * plus a slash, so prefix pof and instrument X give the id pof/X.
	 */
	String mSinkName = null;

    // SimpleDateFormat is not thread-safe; it is only used from within the synchronized flush
    SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy MMM dd HH:mm:ss:SSS zzz");


    /**
     * Locally configure a log file InstrumentSink.
     */
	public
	FileInstrumentSink( MComponentRegistry cReg
				 , String name
				 , String file
				 , int maxSize
				 , int maxFiles
				 , boolean append
				 , int flushInterval
				 , InstrumentCollectionConfig ic )
    	throws MException
	{
        super( name, flushInterval, ic );
        // Every debug call below writes to infoRole, so this mapping must exist before the first
        // flush.
        mTrace.addMapping("infoRole", new MFileSink(cReg,name,file,maxSize,maxFiles,append));
	}

	public
	FileInstrumentSink(String prefix, MFileSink pSink, int flushInterval, InstrumentCollectionConfig ic
		) throws MException
	{
		super(prefix, flushInterval, ic );
		if(prefix != null)
		{
			mSinkName = prefix + "/";
		}
        mTrace.addMapping("infoRole", pSink);
	}
	/**
     * Configure to log to a file via an MFileSink.
     */
	public
    FileInstrumentSink(MComponentRegistry cReg, String name,
                       String file, int flushInterval,
                       InstrumentCollectionConfig ic )
    	throws MException
	{
        super( name, flushInterval, ic );
        mTrace.addMapping("infoRole", new MFileSink(cReg, name, file));
	}


    /**
     * Two samples costing 5 then 3 from one user give "samples=2 average_cost=4.0 total_cost=8
     * users=1 last_sample=3". Min and max are not written.
     */
    private void
    appendSnapshot( CategorySnapshot snapshot, StringBuffer buffer )
    {
    	buffer.append( "samples=" );
        buffer.append( snapshot.getSampleSize() );

        buffer.append( " average_cost=" );
        buffer.append( snapshot.getAverageCost() );

        buffer.append( " total_cost=" );
        buffer.append( snapshot.getTotalCost() );

        buffer.append( " users=" );
        buffer.append( snapshot.getUserNames().size() );

        Update lastUpdate = snapshot.getLastUpdate();
        // last_sample appears only when the most recent update carries a cost.
        if ( lastUpdate != null && lastUpdate instanceof CostUpdate ) {
            buffer.append( " last_sample=" );
            buffer.append( ((CostUpdate)lastUpdate).getCost() );
        }
    }


	/**
	 * Returning true lets the base flush go on to write the snapshots, and the separator marks
	 * where each flush begins in the log.
	 */
	protected boolean
	startFire()
	{
		// output nice format breaks so that snapshots are nicely separated
		// and are easier to read.
        mTrace.debug( "infoRole", "FLUSH_UPDATES", "==============================================", null );
		return true;
	}


	public void
    handleInstrumentSnapshot( InstrumentSnapshot snapshot )
    {
        StringBuffer buffer = new StringBuffer();
        appendSnapshot ( snapshot, buffer );

		mTrace.debug( "infoRole",
		              ( mSinkName == null? snapshot.getName() : mSinkName+snapshot.getName()),
                      buffer.toString(),
                      null );
    }


	public void
    handleCategorySnapshot( InstrumentSnapshot instrument, CategorySnapshot snapshot )
    {
        StringBuffer buffer = new StringBuffer();
        // Category lines share the instrument's id and are told apart by this prefix.
        buffer.append( "category=" );
        buffer.append( snapshot.getName() );
        buffer.append( " " );
        appendSnapshot ( snapshot, buffer );

        mTrace.debug( "infoRole",
                      ( mSinkName == null? instrument.getName() : mSinkName+instrument.getName()),
                      buffer.toString(),
                      null );
    }


    protected void
    handleInProgressUpdate( Update update )
    {
	StringBuffer buffer = new StringBuffer();
	buffer.append( "InProgress for " );
		// Elapsed time is taken at flush time, so an update started 1500 ms before the flush
		// prints "InProgress for 1500ms".
		buffer.append( System.currentTimeMillis() - update.getStartTime() );
		buffer.append( "ms category=" );
		buffer.append( update.getCategory() );
		if ( update.getUserName() != null ) {
			buffer.append( " username=" );
			buffer.append( update.getUserName() );
		}
		buffer.append( " starttime=" );
		buffer.append(  mDateFormat.format( new Date(update.getStartTime ()) ) );

		// Unlike snapshot lines, this id has no sink prefix, and it passes the update's tracking
		// info, which is null when no context was set.
		mTrace.debug( "infoRole",
		              update.getInstrument().getName(),
                      buffer.toString(),
                      update.getTrackingInfo() );
    }
}
