/*
 * Aggregated cost statistics for one category, fed through addSample and read by sinks at flush.
 */
package com.tibco.pof.instrument.impl;

import java.util.Collection;

public interface CategorySnapshot
{
	String getName();


	double getAverageCost();

	long getTotalCost();


	long getMinCost();


	long getMaxCost();


	int getSampleSize();

	void addSample( Update update );

	Collection getUserNames();

	Update getLastUpdate();

}
