package com.tibco.pof.instrument.impl;

import com.tibco.pof.instrument.CountInstrument;

public class CountInstrumentImpl extends AbstractInstrument
    implements CountInstrument {
    /**
     * The ++ and -- below read and then write this field, so they are done while holding this
     * instance's lock; volatile alone would not stop concurrent increments losing counts.
     */
    private volatile long value = 0;
    
    public CountInstrumentImpl(String name ) {
    	super(name );
    }
    public void setValue( long value ) {
    	setValue( value, null );
    }
    
	public void setValue( long value, String category ) {

		this.value = value;
		// A null category records the sample only against the instrument total.
		CountSample update = new CountSample( this, category, System.currentTimeMillis(), value );
		update.notifySinks();
    }
	public void increment() {
    	increment( null );
    }
    public void increment( String category ) {
		long current;
		synchronized ( this ) {
			current = ++value;
		}
		CountSample update = new CountSample( this, category, System.currentTimeMillis(), current );
		update.notifySinks();
    }
    public void decrement() {
    	decrement( null );
    }
    public void decrement( String category ) {
		long current;
		synchronized ( this ) {
			current = --value;
		}
		CountSample update = new CountSample( this, category, System.currentTimeMillis(), current );
		update.notifySinks();
    }
}
