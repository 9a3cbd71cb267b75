/*
 * Keeps one instrument's samples twice: in the totals held by the parent class, and in a
 * per-category entry that is created on first use.
 */
package com.tibco.pof.instrument.impl;

import java.util.Map;
import java.util.TreeMap;

/**
 * Structure for represent the series of measured for each category of instrument.
 *
 */
class InstrumentData extends CategoryData implements InstrumentSnapshot {
	Map catValueMap = new TreeMap();
	
	InstrumentData(String name) {
		super(name);
	}
	
	public void addSample(Update update) {
		super.addSample(update);

		// Null becomes "" because the TreeMap rejects null keys, so null and "" samples share one
		// entry.
		String category = update.getCategory();
		if(category == null) {
			category = "";
		}
		CategorySnapshot catVal = (CategorySnapshot)catValueMap.get(category);
		if(catVal == null) {
			catVal = new CategoryData(this, category);
			catValueMap.put(category,catVal);
		}
		catVal.addSample(update);
	}
	
	public Map getVariants() {
		return catValueMap;
	}
}
