/*
 * Running aggregate for one instrument or category during a flush. Every update raises the sample
 * count, but only CostUpdate values feed the total, min and max. User names are kept as map keys,
 * so each distinct name counts once.
 */
package com.tibco.pof.instrument.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class CategoryData
	implements CategorySnapshot
{
	String id;
	int totalSamples = 0;
	long totalCost = 0;
	long minCost = 0;
	long maxCost = 0;
	InstrumentSnapshot parent;
	Map mUserNames = new HashMap();
	Update mLastUpdate = null;

	CategoryData( String id )
	{
		this.id = id;
	}


	CategoryData( InstrumentSnapshot parent, String id )
	{
		this( id );
		this.parent = parent;
	}


	public void addSample( Update update )
	{
		mLastUpdate = update;
		++totalSamples;
		if ( update instanceof CostUpdate ) {
			long c = ((CostUpdate)update).getCost();
			totalCost += c;
			// The first sample sets both min and max to its cost, because the zero initial values
			// are not real samples. For example, costs 5 then 3 give min 3 and max 5.
			minCost = totalSamples > 1 ? minCost <= c ? minCost : c : c;
			maxCost = totalSamples > 1 ? maxCost >= c ? maxCost : c : c;
		}
		if ( update.getUserName() != null )
			mUserNames.put( update.getUserName(), null );
	}


	public String getName()
	{
		return id;
	}


	public double getAverageCost()
	{
		// Zero samples return 0 instead of dividing by zero. Costs 5 and 3 give 8 / 2 = 4.0, and a
		// non-cost update raises the divisor without adding cost.
		return totalSamples == 0 ? 0 : (totalCost / (double)totalSamples);
	}


	public long getMaxCost()
	{
		return maxCost;
	}


	public long getMinCost()
	{
		return minCost;
	}


	public long getTotalCost()
	{
		return totalCost;
	}


	public int getSampleSize()
	{
		return totalSamples;
	}


	public java.util.Collection getUserNames()
	{
		// A live key-set view, so it reflects samples added later.
		return mUserNames.keySet();
	}

	public Update getLastUpdate()
	{
		return mLastUpdate;
	}

}
