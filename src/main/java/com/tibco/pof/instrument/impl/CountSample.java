/*
 * Count update whose cost is the counter value after the change, so snapshot totals and averages
 * are over counter values.
 */
package com.tibco.pof.instrument.impl;

import com.tibco.pof.instrument.Instrument;

class CountSample
	extends AbstractUpdate
	implements CostUpdate
{
	private long cost;
	
	public CountSample( Instrument instrument
					  , String category
					  , long startTime
					  , long cost )
	{
		super( instrument, category, startTime );
		this.cost = cost;
	}


	public long getCost() {
		return cost;
	}

}
