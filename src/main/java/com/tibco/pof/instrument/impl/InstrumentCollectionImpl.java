package com.tibco.pof.instrument.impl;

import com.tibco.pof.instrument.ConfigurableInstrumentCollection;
import com.tibco.pof.instrument.CountInstrument;
import com.tibco.pof.instrument.Instrument;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.StateInstrument;
import com.tibco.pof.instrument.TimeInstrument;
import com.tibco.pof.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the main implementation class for the InstrumentCollection
 * interface. It also implements the InstrumentCollectionConfig interface,
 * which is used to communicate directly between related instrumentation
 * classes.
 */
public class InstrumentCollectionImpl implements ConfigurableInstrumentCollection, InstrumentCollection,
		InstrumentCollectionConfig {
	/**
	 * This list contains the name of all instruments that are enabled, when
	 * allEnabled is false.
	 */
	private List enabledNames = new ArrayList();

	/** If true overrides the enabledNames list and considers them all enabled. */
	private boolean allEnabled = false;

	/**
	 * Maps an instrument name to an instrument object the threads registered
	 * with this InstrumentCollection has a handle to.
	 */
	private Map instrumentMap = new HashMap();

	/**
	 * This list holds an InstrumentSink instance for each instruments output
	 * sink.
	 */
	private List sinks = new ArrayList();

	/** Set to false after destroy() has been called. */
	private boolean alive = true;

	public InstrumentCollectionImpl() {
		disabledTimeInstrument = new TimeInstrumentImpl("dummyTime");
		((TimeInstrumentImpl) disabledTimeInstrument).setInstrumentCollection(this);
		disabledCountInstrument = new CountInstrumentImpl("dummyCount");
		((CountInstrumentImpl) disabledCountInstrument).setInstrumentCollection(this);
		disabledStateInstrument = new StateInstrumentImpl("dummyState");
		((StateInstrumentImpl) disabledStateInstrument).setInstrumentCollection(this);
	}

	/**
	 * Note that instrument are sometimes removed from their collection so that
	 * they are no longer active during normal processing, but they can
	 * continue. Removing them here means that they cannot be retrieved again.
	 * Instead a fresh copy can be retrieved. After such usage, they should not
	 * be registered with this instrument collection again.
	 */
	public synchronized void removeInstrument(Instrument instrument) {
		// Once destroyed, every operation throws, so a destroyed collection cannot be revived or
		// reused.
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		// Removal is by name, so a later lookup of the same name yields a fresh instrument rather
		// than this one.
		instrumentMap.remove(instrument.getName());
	}

	public synchronized void addInstrument(Instrument instrument) {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		((AbstractInstrument) instrument).setInstrumentCollection(this);
		// A later add with the same name replaces the earlier instrument in the map.
		instrumentMap.put(instrument.getName(), instrument);
	}

	public synchronized Iterator getInstruments() {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		// Returns an iterator over a copy, so callers may iterate while instruments are added or
		// removed.
		return (new ArrayList(instrumentMap.values())).iterator();
	}

	public synchronized Instrument getInstrument(String name) throws IllegalArgumentException {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		if (name == null)
			throw new IllegalArgumentException("Instruments cannot have null names");
		// An already registered instrument is returned even if its name has since been disabled.
		Instrument instrument = (Instrument) instrumentMap.get(name);
		if (instrument != null)
			return instrument;
		// The name prefix picks the type, e.g. "COUNTER.hits" yields a CountInstrumentImpl; a name
		// matching no prefix throws below.
		if (name.startsWith("INTERVAL")) {
			if (!isInstrumentEnabled(name))
				return disabledTimeInstrument;
			instrument = new TimeInstrumentImpl(name);
		}
		if (name.startsWith("COUNTER")) {
			if (!isInstrumentEnabled(name))
				return disabledCountInstrument;
			instrument = new CountInstrumentImpl(name);
		}
		if (name.startsWith("STATE")) {
			if (!isInstrumentEnabled(name))
				return disabledStateInstrument;
			instrument = new StateInstrumentImpl(name);
		}
		if (instrument != null) {
			((AbstractInstrument) instrument).setInstrumentCollection(this);
			instrumentMap.put(name, instrument);
			return instrument;
		}

		throw new IllegalArgumentException("InstrumentCollection could not find an Instrument implementation with name "
				+ name);
	}

	/**
	 * Not synchronized; it reads allEnabled and enabledNames without holding the collection lock.
	 */
	public boolean isInstrumentEnabled(String name) {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		// allEnabled wins over the per-name list, so disable(name) has no effect while enable() is
		// in force.
		return allEnabled || enabledNames.contains(name);
	}

	public synchronized void enable() {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		allEnabled = true;
	}

	public synchronized void disable() {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		allEnabled = false;
	}

	public synchronized void enable(String name) {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		// A list, not a set, so enabling a name twice stores it twice and one disable(name) leaves
		// it enabled.
		enabledNames.add(name);
	}

	public synchronized void disable(String name) {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		enabledNames.remove(name);
	}

	public synchronized void addSink(InstrumentSink sink) {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		sinks.add(sink);
	}

	public synchronized void removeSink(InstrumentSink sink) {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		sinks.remove(sink);
	}

	public synchronized List getSinks() {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		return new ArrayList(sinks);
	}

	public InstrumentSink getSink(String name) {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		// Iterates a copy from getSinks(), so sinks can be added or removed concurrently; returns
		// null when no sink matches.
		for (InstrumentSink sink : (List<InstrumentSink>) getSinks()) {
			if (sink.getName().equals(name)) {
				return sink;
			}
		}
		return null;
	}

	public void flush() {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		for (InstrumentSink sink : (List<InstrumentSink>) getSinks()) {
			sink.flush();
		}
	}

	/**
	 * An internal method which returns a context specific StateInstrument based on
	 * the name of the instrument requested. The internal processes will have at
	 * their discretion using this method the only way to declare custom
	 * instruments. If the instrument was previously declared it will return the
	 * instrument created previously.
	 */
	public synchronized StateInstrument getStateInstrument(String name) {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		if (name == null)
			throw new IllegalArgumentException("Instruments cannot have null names");

		if (!isInstrumentEnabled(name)) {
			return disabledStateInstrument;
		}

		Instrument instrument = (Instrument) instrumentMap.get(name);
		// A name may hold only one instrument type; asking for another type under it throws.
		if (instrument != null && !(instrument instanceof StateInstrument))
			throw new IllegalArgumentException("Requested StateInstrument of name " + name
					+ " but found instrument with same name of type " + Strings.shortClassName(instrument.getClass()));
		if (instrument == null) {
			instrument = new StateInstrumentImpl(name);
			((StateInstrumentImpl) instrument).setInstrumentCollection(this);
			instrumentMap.put(name, instrument);
		}
		return (StateInstrument) instrument;
	}

	/**
	 * An internal method which returns a context specific CountInstrument based on
	 * the name of the instrument requested. The internal processes will have at
	 * their discretion using this method the only way to declare custom
	 * instruments. If the instrument was previously declared it will return the
	 * instrument created previously.
	 */
	public synchronized CountInstrument getCountInstrument(String name) {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		if (name == null)
			throw new IllegalArgumentException("Instruments cannot have null names");

		Instrument instrument = (Instrument) instrumentMap.get(name);
		if (instrument != null && !(instrument instanceof CountInstrument))
			throw new IllegalArgumentException("Requested CountInstrument of name " + name
					+ " but found instrument with same name of type " + Strings.shortClassName(instrument.getClass()));
		if (instrument == null) {
			instrument = new CountInstrumentImpl(name);
			((CountInstrumentImpl) instrument).setInstrumentCollection(this);
			if (isInstrumentEnabled(name)) {
				instrumentMap.put(name, instrument);
			}
		}
		return (CountInstrument) instrument;
	}

	/**
	 * An internal method which returns a context specific TimeInstrument based on
	 * the name of the instrument requested. The internal processes will have at
	 * their discretion using this method the only way to declare custom
	 * instruments. If the instrument was previously declared it will return the
	 * instrument created previously.
	 */
	public synchronized TimeInstrument getTimeInstrument(String name) {
		if (!alive) throw new IllegalArgumentException("Already destroyed InstrumentCollection: " + this);
		if (name == null)
			throw new IllegalArgumentException("Instruments cannot have null names");

		if (!isInstrumentEnabled(name)) {
			return disabledTimeInstrument;
		}

		Instrument instrument = (Instrument) instrumentMap.get(name);
		if (instrument != null && !(instrument instanceof TimeInstrument))
			throw new IllegalArgumentException("Requested TimeInstrument of name " + name
					+ " but found instrument with same name of type " + Strings.shortClassName(instrument.getClass()));
		if (instrument == null) {
			instrument = new TimeInstrumentImpl(name);
			((TimeInstrumentImpl) instrument).setInstrumentCollection(this);
			instrumentMap.put(name, instrument);
		}
		return (TimeInstrument) instrument;
	}

	private TimeInstrument disabledTimeInstrument;
	private CountInstrument disabledCountInstrument;
	private StateInstrument disabledStateInstrument;

	public synchronized void destroy() {
		if (alive) {
			// Sinks are destroyed before alive is cleared, since getSinks() throws once the
			// collection is dead; repeated calls do nothing.
			for (InstrumentSink sink : (List<InstrumentSink>) getSinks()) {
				sink.destroy();
			}
			sinks.clear();
			alive = false;
		}
	}

}
