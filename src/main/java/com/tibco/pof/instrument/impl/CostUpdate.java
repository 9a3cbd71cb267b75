/*
 * An update carrying a numeric cost that aggregates sum, average and bound.
 */
package com.tibco.pof.instrument.impl;

public interface CostUpdate
	extends Update
{
	long getCost();
}
