/*
 * Adds the same reference counting as RepoTibrvRvaTransport to the Rendezvous daemon transport.
 * Each constructor calls its superclass and then initState. increase, decrease and current update
 * or read the count under one lock, and decrease never goes below zero.
 */
package com.tibco.repo;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvRvdTransport;

public class RepoTibrvRvdTransport extends TibrvRvdTransport
						 implements RefCntRvTransport {
    public RepoTibrvRvdTransport() throws TibrvException {
	super();
	initState();
    }

    public RepoTibrvRvdTransport(String service, String network, String daemon)
						 throws TibrvException {
	super(service, network, daemon);
	initState();
    }

    public RepoTibrvRvdTransport(String service, String network, String daemon,
				 String description) throws TibrvException {
	super(service, network, daemon, description);
	initState();
    }

    public int increase() {
	synchronized(lock) {
	    return ++refCount;
	}
    }

    public int decrease() {
	synchronized(lock) {
	    if (refCount > 0)
		--refCount;
	    return refCount;
	}
    }

    public int current() {
	synchronized(lock) {
	    return refCount;
	}
    }

    private void initState() {
	lock = "Mux";
	refCount = 0;
    }

    private int refCount;
    private String lock;
}
