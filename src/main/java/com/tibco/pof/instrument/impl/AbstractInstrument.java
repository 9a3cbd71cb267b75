/*
 * Base for instruments. It keeps the name from construction, the owning collection set later
 * through setInstrumentCollection, and a handler list guarded by the instance lock. getHandlers
 * returns a copy, so a flush that iterates it to call onFlush is unaffected by concurrent adds or
 * removes.
 */
package com.tibco.pof.instrument.impl;

import com.tibco.pof.instrument.Instrument;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.InstrumentHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractInstrument
	implements Instrument
{
	protected String mName;
	protected InstrumentCollection mCollection;
	
	
	public AbstractInstrument( String name )
	{
		this.mName = name;
	}


	public String getName()
	{
		return mName;
	}


	public InstrumentCollection getInstrumentCollection()
	{
		return mCollection;
	}


	public void setInstrumentCollection( InstrumentCollection collection )
	{
		mCollection = collection;
	}


	/**
	 * Duplicates are kept, and remove drops only the first equal entry.
	 */
	private List handlers = new ArrayList( 11 );


	public synchronized void addHandler( InstrumentHandler handler )
	{
		handlers.add( handler );
	}


	public synchronized void removeHandler( InstrumentHandler handler )
	{
		handlers.remove( handler );
	}


	public synchronized List getHandlers()
	{
		return new ArrayList( handlers );
	}
}
