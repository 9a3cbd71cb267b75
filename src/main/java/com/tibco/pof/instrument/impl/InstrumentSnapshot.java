/*
 * A snapshot that also exposes per-category variants, keyed by category name.
 */
package com.tibco.pof.instrument.impl;

import java.util.Map;

public interface InstrumentSnapshot extends CategorySnapshot {
	public Map getVariants();
}
