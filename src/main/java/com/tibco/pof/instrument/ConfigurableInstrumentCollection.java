package com.tibco.pof.instrument;

import com.tibco.pof.instrument.impl.InstrumentEnabler;

/**
 * Interface that allows instruments to be enabled or disabled
 * within a given {@link InstrumentCollection}.
 */
public interface ConfigurableInstrumentCollection
	extends InstrumentCollection, InstrumentEnabler
{
	
}
